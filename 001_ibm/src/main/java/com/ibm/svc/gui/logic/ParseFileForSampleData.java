package com.ibm.svc.gui.logic;

import com.ibm.svc.gui.logic.Sample.Metric;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class ParseFileForSampleData {

	/** Reads the samples of a CSV file, skipping its header line, and adds them to a copy
	 * of the given collection of GenericObjects. Rows with an object ID seen before are added
	 * to that object; other rows create a new object.
	 * Returns the resulting collection of objects.
	 */
	public static Collection<GenericObject> init(Collection<GenericObject> c, String fileName) {
		// Working on a copy keeps new objects out of the caller's collection, but existing objects
		// still receive the new samples.
		Collection<GenericObject> localList = new ArrayList<GenericObject>(c); 
		BufferedReader br = null;
		String line = "";
		int numSamples = 0; 

		try {
			br = new BufferedReader(new FileReader(fileName));
			// The first line is read and discarded as the header; an empty file returns the copy
			// unchanged.
			if ((line = br.readLine()) != null) {
				while ((line = br.readLine()) != null) {
					numSamples++;
						
					// Split on commas that are not inside quoted strings
					String otherThanQuote = " [^\"] ";
					String quotedString = String.format(" \" %s* \" ", otherThanQuote);
					// A comma splits only when an even number of quotes follows it to the end of
					// the line, so a,"b,c",d yields three tokens.
					String regex = String.format("(?x) "+ // enable comments, ignore white spaces
							              ",                         "+ // match a comma
							              "(?=                       "+ // start positive look ahead
							              "  (                       "+ //   start group 1
							              "    %s*                   "+ //     match 'otherThanQuote' zero or more times
							              "    %s                    "+ //     match 'quotedString'
							              "  )*                      "+ //   end group 1 and repeat it zero or more times
							              "  %s*                     "+ //   match 'otherThanQuote'
							              "  $                       "+ // match the end of the string
							              ")                         ", // stop positive look ahead
							              otherThanQuote, quotedString, otherThanQuote);

					// The limit of -1 keeps trailing empty fields.
					String[] tokens = line.split(regex, -1);

					// Figure out what properties and values we want to store
					GenericObject tempVolume = null;
					ArrayList<Sample> samples = null;
					Sample thisSample = new Sample();
					boolean isNewVolume = true;
					
					for (int i = 0; i < tokens.length; i++) {
						String tempString = tokens[i];
						// Strips one quote at each end only; quotes inside the field stay.
						tempString = tempString.replaceAll("^\"|\"$", ""); // replace quotes

						switch (i) {
						// Columns are object ID, time, total I/O rate, response time, then state;
						// any further columns are ignored.
						case 0: // determine whether it's a volume we've seen before
							for (GenericObject v : localList) {
								if (v.objectID.equals(tempString)) {
									tempVolume = v;
									samples = v.samples;
									tempVolume.samples = samples;
									isNewVolume = false;
									break;
								}
							}
							if (tempVolume == null) { // if you haven't seen it before or it's a new volume
								tempVolume = new GenericObject(); // create a new volume object
								samples = new ArrayList<Sample>();
								tempVolume.samples = samples;
								tempVolume.objectID = tempString; // and set its ID to be the volume ID
							}
							break;
						case 1: // set the sample time
							thisSample.setSampleTime(parseTime(tempString));
							break;
						case 2: // get the total I/O rate
							Map<Metric, String> m = thisSample.getSampleData();
							m.put(Metric.IO_RATE_TOTAL, tempString);
							break;
						case 3: // get overall response time
							m = thisSample.getSampleData();
							m.put(Metric.RESPONSE_TIME_OVERALL, tempString);
							break;
						case 4: // get the state
							m = thisSample.getSampleData();
							m.put(Metric.STATE, tempString);							
							break;
						}
					} // end for loop

					// Add to sample array
					samples.add(thisSample);
					
					// Once all fields for this object have been written, add it to the list
					if (isNewVolume) {
						localList.add(tempVolume);
					}

				} // end while
				System.out.println("Total number of samples processed: " + numSamples);
				System.out.println("Total unique objects: " + localList.size());

			} // end if

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		System.out.println("Done");

		return localList;
	}
	
	public static Date parseTime(String token) {
		// Date(String) uses the Date.parse rules and throws IllegalArgumentException on text it
		// cannot read.
		Date date = new Date(token); 
		return date;
	}
}
