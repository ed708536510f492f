/*
 * Reads raw .class files from disk and defines them under a SecureClassLoader whose parent is the
 * system class loader, then finds public methods by name and calls them through reflection. invoke
 * does load, lookup, no-argument instantiation and the call in one step. loadAppMethods instead
 * fills a four-slot table with start, stop, suspend and resume and returns a fresh instance, which
 * invokeApp then drives one method at a time.
 */
package jp.co.renriza.cell.org;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureClassLoader;

/**
 * 計算を行うアプリケーションクラスを動的にロードし、起動、停止を行うクラス.
 */
public class AppClassLoader extends SecureClassLoader {
	
	/**
	 * コンストラクタ.
	 * 親はシステムクラスローダ
	 */
	public AppClassLoader() {
		super(getSystemClassLoader());
	}
	
	/**
	 * Returns null when the name is null, does not end in ".class", names no regular file, or the
	 * bytes are rejected. NoClassDefFoundError is also what a class whose superclass is not yet
	 * defined in this loader raises, so a caller can retry it later. Other exceptions are printed
	 * and also give null.
	 */
	public Class loadAppClass(String clsfilename) {
		Class cls = null;
		byte[] data;
		if (clsfilename != null && clsfilename.endsWith(".class")) {
			try {
				File file = new File(clsfilename);
				if (file.exists() && file.isFile()) {
					data = new byte[(int) file.length()];
					RandomAccessFile raf = new RandomAccessFile(file,"r");
					raf.read(data);
					raf.close();
					// A null name makes defineClass take the class name from the bytes themselves,
					// so the file name need not match the class.
					cls = super.defineClass(null,data,0,data.length);
				}
			} catch (ClassFormatError err) {
				return null;
			} catch (NoClassDefFoundError err) {
				return null;
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		return cls;
	}

	/**
	 * Does a linear search over the public methods, inherited ones included, and returns the first
	 * whose name matches. For overloaded names, which overload wins depends on the order that
	 * getMethods returns.
	 */
	public Method getMethod(Class cls, String mthdname) {
		if (cls == null) return null;
		if (mthdname == null || mthdname.equals("")) return null;
		Method[] methods;
		Method mthd = null;
		
		methods = cls.getMethods();	// 対象のクラスのメソッドをすべて取得
		int i;
		for (i = 0; i < methods.length; i++)	// 指定されたメソッドのインデックスを取得
			if (methods[i].getName().equals(mthdname)) break;
		if (i < methods.length)	// インデックスが見つかった場合は実行
			mthd = methods[i];
		else return null;
		return mthd;
	}
	
	/**
	 * Gives null for blank names, for an argument count that differs from the method's parameter
	 * count, and for any exception. If the class cannot be loaded, getMethod returns null and the
	 * next lines throw a NullPointerException, which the catch turns into null. A null commandline
	 * skips the count check.
	 */
	public Object invoke(String clsfilename, String mthdname, Object[] commandline) {
		if (clsfilename == null || clsfilename.equals("")) return null;
		if (mthdname == null || mthdname.equals("")) return null;
		
		Method mthd = null;
		
		try {
			Class cls = loadAppClass(clsfilename);
			mthd = getMethod(cls,mthdname);
			Class[] cls_types = mthd.getParameterTypes(); // 引数の型を取得し、引数の数を合わせる
			int argc_infile = cls_types.length;
			if (commandline != null && argc_infile != commandline.length) {
				return null;
			}
			
			Object ins = cls.newInstance();
			Object ret = mthd.invoke(ins,commandline);	// 実行
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * mthds needs at least four slots: 0 start, 1 stop, 2 suspend, 3 resume. A slot stays as it
	 * was if no method has that name. For an overloaded name, the last one in getMethods order is
	 * kept. Returns null if the class cannot be loaded or instantiated.
	 */
	public Object loadAppMethods(String clsfilename, Method[] mthds) {
		String mthdname = "";
		Class cls = loadAppClass(clsfilename);
		if (cls == null) return null;
		Method allmthds[] = cls.getMethods();	// 対象のクラスのメソッドをすべて取得
		
		for (int i = 0; i < allmthds.length; i++) {	// 指定されたメソッドのインデックスを取得
			mthdname = allmthds[i].getName();
			if (mthdname.equals("start")) mthds[0] = allmthds[i];
			if (mthdname.equals("stop")) mthds[1] = allmthds[i];
			if (mthdname.equals("suspend")) mthds[2] = allmthds[i];
			if (mthdname.equals("resume")) mthds[3] = allmthds[i];
		}
		
		try {
			Object ins = cls.newInstance();
			return ins;		
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A method is run only when cmdline has exactly one entry per parameter. For example,
	 * start(App_Client_Shm, String[]) needs a two-element array. Returns the method's result, or
	 * null on a mismatch or on any reflection failure.
	 */
	public Object invokeApp(Object instance, Method mthd, Object[] cmdline) {
		Object ret = null;
		try {
			Class[] cls_types = mthd.getParameterTypes(); // 引数の型を取得し、引数の数を合わせる
			int argc_infile = cls_types.length;
			if (cmdline != null && argc_infile != cmdline.length) {
				return null;
			}
			ret = mthd.invoke(instance,cmdline);	// 実行
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();			
			// The cause is the exception thrown by the application method itself.
			e.getCause().printStackTrace();
		}
		return ret;
		
	}
}
