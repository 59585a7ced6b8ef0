package com.calnera.client.fcs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Presents a legacy InputStreamSource as an InputStreamSource_2. The legacy source can be walked
 * only once, while checkin walks its source twice (sizes first, then data after reset), so the
 * names, sizes and streams are taken from it at construction. A stream whose size the legacy
 * source cannot tell is read into memory to learn it.
 */
@SuppressWarnings("deprecation")
public class InputStreamSourceAdapter implements InputStreamSource_2 {

	private final ArrayList<String> fileNames = new ArrayList<String>();
	private final ArrayList<Long> fileSizes = new ArrayList<Long>();
	private final ArrayList<InputStream> streams = new ArrayList<InputStream>();
	private int pos = 0;

	public InputStreamSourceAdapter(InputStreamSource src) throws IOException {
		while (src.hasNext()) {
			String fileName = src.getNextFileName();
			long fileSize = src.getCurrentFileSize();
			InputStream is = src.getNextInputStream();
			if (is == null)
				break;
			if (fileSize < 0) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				FcsClient.transport(null, is, buffer);
				is.close();
				fileSize = buffer.size();
				is = new ByteArrayInputStream(buffer.toByteArray());
			}
			fileNames.add(fileName);
			fileSizes.add(fileSize);
			streams.add(is);
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return streams.get(pos);
	}

	@Override
	public String getFileName() {
		return fileNames.get(pos);
	}

	@Override
	public boolean hasNext() {
		return pos < fileNames.size();
	}

	/**
	 * The legacy source has no formats.
	 */
	@Override
	public String getFormat() {
		return "generic";
	}

	@Override
	public long getFileSize() {
		return fileSizes.get(pos);
	}

	@Override
	public void next() {
		pos++;
	}

	@Override
	public void reset() {
		pos = 0;
	}
}
