/*
 * Builds a multipart/form-data request body from text fields: addPart appends each field, with its
 * own boundary line and headers, to one buffer, and every read of the entity (length, stream or
 * write) encodes that buffer plus the closing boundary to UTF-8 afresh.
 */
package com.lornerex.photochina2013;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data body of plain text fields, as Util's requests send them.
 */
public class ThinMultipartEntity extends AbstractHttpEntity {
	/**
	 * The boundary varies with the clock at creation and goes into both the Content-Type header
	 * and every part, so the header and the body match.
	 */
	private final String boundary = "----ThinBoundary" + System.currentTimeMillis();
	private final StringBuilder parts = new StringBuilder();

	public ThinMultipartEntity() {
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	public void addPart(String name, String value) {
		parts.append("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n")
				.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
				.append(value).append("\r\n");
	}

	private byte[] getBody() {
		try {
			return (parts + "--" + boundary + "--\r\n").getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		return getBody().length;
	}

	public InputStream getContent() {
		return new ByteArrayInputStream(getBody());
	}

	public void writeTo(OutputStream outstream) throws IOException {
		outstream.write(getBody());
	}

	public boolean isStreaming() {
		return false;
	}
}
