/*
 * Stand-in for the TRS full-text server's client (com.trs.client), whose jar is not served: see
 * README. It opens no socket: each database is read from <source>.tsv in the folder named by the
 * system property trs.data.dir (a header of column names, ":number" or ":date" after a name to
 * type it, then one tab-separated record a line).
 */
package com.trs.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class TRSConnection {
	private File dataDir;

	public void connect(String host, String port, String username, String password, String type) throws TRSException {
		String dir = System.getProperty("trs.data.dir");
		if (dir == null || !new File(dir).isDirectory()) {
			throw new TRSException("no TRS data folder (trs.data.dir) at " + host + ":" + port);
		}
		dataDir = new File(dir);
	}

	public TRSResultSet executeSelect(String source, String where, boolean continued) throws TRSException {
		return executeSelect(source, where, null, "", null, 0, 0, continued);
	}

	public TRSResultSet executeSelect(String source, String where, String sort, String stat, String defaultCols,
			int searchOption, int hitPointType, boolean continued) throws TRSException {
		if (dataDir == null) {
			throw new TRSException("not connected");
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(new File(dataDir, source + ".tsv").toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new TRSException("no database " + source + ": " + e.getMessage());
		}
		String[] header = lines.get(0).split("\t");
		List<String[]> records = new ArrayList<String[]>();
		for (String line : lines.subList(1, lines.size())) {
			if (!line.isEmpty()) {
				records.add(line.split("\t", -1));
			}
		}
		return new TRSResultSet(header, records, where, sort);
	}

	public void close() {
		dataDir = null;
	}
}
