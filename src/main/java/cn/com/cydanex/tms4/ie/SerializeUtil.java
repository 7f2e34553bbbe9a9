/*
 * Turns an object into Java serialization bytes and back; reading refuses any class outside the
 * weka., java.lang. and java.util. packages before it is loaded.
 */
package cn.com.cydanex.tms4.ie;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class SerializeUtil {

	public static byte[] write(java.lang.Object obj) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(baos));
		oos.writeObject(obj);
		// Flushing pushes the buffered bytes through to baos before toByteArray reads it.
		oos.flush();
		oos.close();
		return baos.toByteArray();
	}

	public static java.lang.Object read(byte[] b) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		// Each class descriptor and each proxy interface name is checked by isAllowedClass; a
		// refused name raises InvalidClassException, so readObject fails.
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(bais)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isAllowedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "class not allowed in classifier data");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				for (String name : interfaces) {
					if (!isAllowedClass(name)) {
						throw new InvalidClassException(name, "class not allowed in classifier data");
					}
				}
				return super.resolveProxyClass(interfaces);
			}
		};
		Object ret = ois.readObject();
		ois.close();
		return ret;
	}

	/**
	 * Array names lose their "[" prefixes: "[[D" leaves "D", a one-letter primitive code, and is
	 * accepted, while "[Ljava.lang.String;" becomes "java.lang.String" and is then checked by
	 * package prefix.
	 */
	private static boolean isAllowedClass(String name) {
		String n = name;
		boolean array = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if (array) {
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		return n.startsWith("weka.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
	}
}
