// Stand-in for the JSONArtifact interface of the outside JSON library com.ibm.json.java: a JSON
// object or array that writes itself as JSON text.
package com.ibm.json.java;

import java.io.IOException;

public interface JSONArtifact {

    String serialize() throws IOException;
}
