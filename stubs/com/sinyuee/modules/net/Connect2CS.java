package com.sinyuee.modules.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stand-in for the maker's network module (served by no registry), written from its callers.
 * post() sends the params as a form-encoded HTTP POST; the reply is one URL-encoded value a line,
 * read in order. An unreachable server gives no values.
 */
public class Connect2CS {
	public static boolean isOpenDebug = false;
	private final StringBuilder params = new StringBuilder();
	private final ArrayList<String> values = new ArrayList<String>();
	private int next = 0;

	public void addParam(String name, int value) {
		addParam(name, String.valueOf(value));
	}

	public void addParam(String name, double value) {
		addParam(name, String.valueOf(value));
	}

	public void addParam(String name, boolean value) {
		addParam(name, String.valueOf(value));
	}

	public void addParam(String name, String value) {
		if (params.length() > 0)
			params.append('&');
		params.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
	}

	public void addParamRange(String name, int[] values) {
		for (int v : values)
			addParam(name, v);
	}

	public void post(String url) {
		values.clear();
		next = 0;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(10000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = con.getOutputStream()) {
				os.write(params.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = br.readLine()) != null)
					values.add(URLDecoder.decode(line, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			values.clear();
		}
		if (isOpenDebug)
			System.out.println("Connect2CS " + url + " <- " + params + " -> " + values);
	}

	public boolean hasNext() {
		return next < values.size();
	}

	public String nextString() {
		return hasNext() ? values.get(next++) : null;
	}

	public int nextInt() {
		String s = nextString();
		return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	public double nextDouble() {
		String s = nextString();
		return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
	}
}
