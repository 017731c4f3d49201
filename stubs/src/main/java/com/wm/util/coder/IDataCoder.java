// Stand-in for the integration server's document coders: reads and writes an IData in a file.
package com.wm.util.coder;

import com.wm.data.IData;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class IDataCoder {

	public abstract void encode(OutputStream out, IData data) throws IOException;

	public abstract IData decode(InputStream in) throws IOException;

	public IData readFromFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return decode(in);
		}
	}

	public void writeToFile(File file, IData data) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			encode(out, data);
		}
	}
}
