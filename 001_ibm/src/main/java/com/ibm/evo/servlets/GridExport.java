package com.ibm.evo.servlets;

import com.ibm.json.java.JSONArray;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends grid rows back as a CSV file download. The POST parameter "data" holds the rows as a JSON
 * array of arrays of cell values (the first row being the column titles); "fileName" names the file.
 */
public abstract class GridExport extends HttpServlet {

  private static final long serialVersionUID = 1L;

  protected static final String PARAM_DATA = "data";
  protected static final String PARAM_FILE_NAME = "fileName";
  private static final String DEFAULT_FILE_NAME = "export.csv";

  protected abstract boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException;

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
    IOException {
    if (!isAuthenticated(request, response)) {
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    JSONArray rows;
    try {
      rows = JSONArray.parse(String.valueOf(request.getParameter(PARAM_DATA)));
    } catch (IOException e) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "data is not a JSON array");
      return;
    }
    String fileName = request.getParameter(PARAM_FILE_NAME);
    // only a plain file name goes into the header
    if (fileName == null || !fileName.matches("[\\w .-]+")) {
      fileName = DEFAULT_FILE_NAME;
    }
    response.setContentType("text/csv; charset=UTF-8");
    response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    PrintWriter out = response.getWriter();
    for (Object row : rows) {
      out.print(toCSVLine(row instanceof List ? (List<?>) row : java.util.Collections.singletonList(row)));
      out.print("\r\n");
    }
    out.flush();
  }

  /**
   * Cells joined by commas; a cell holding a comma, quote or line break is quoted, its quotes doubled.
   */
  static String toCSVLine(List<?> cells) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < cells.size(); i++) {
      String cell = cells.get(i) == null ? "" : cells.get(i).toString();
      if (i > 0) {
        sb.append(',');
      }
      if (cell.matches("(?s).*[\",\r\n].*")) {
        sb.append('"').append(cell.replace("\"", "\"\"")).append('"');
      } else {
        sb.append(cell);
      }
    }
    return sb.toString();
  }
}
