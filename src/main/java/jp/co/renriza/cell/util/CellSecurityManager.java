/*
 * Decides permission checks by whether the call comes from application code, meaning a class
 * loaded by AppClassLoader on the calling stack. isCalledApp walks getClassContext to decide that.
 * checkPermission then applies per-type rules that mostly let other callers through, and sends
 * whatever it does not grant to SecurityManager.checkPermission. The accept, listen, multicast,
 * print job and set factory checks throw for every caller. The exec, exit, event-queue and
 * top-level window checks refuse application callers only.
 */
package jp.co.renriza.cell.util;

import java.awt.AWTPermission;
import java.io.File;
import java.io.FilePermission;
import java.lang.reflect.ReflectPermission;
import java.net.InetAddress;
import java.net.NetPermission;
import java.security.AccessController;
import java.security.Permission;
import java.security.SecurityPermission;
import java.util.PropertyPermission;

import javax.net.ssl.SSLPermission;
import javax.sound.sampled.AudioPermission;

import jp.co.renriza.cell.boinc.Macro;
import jp.co.renriza.cell.boinc.PublicVariables;
import jp.co.renriza.cell.org.AppClassLoader;

/**
 * CellOrganizer 専用のセキュリティマネージャを構成する．
 */
public class CellSecurityManager extends SecurityManager {
	private final String sep = File.separator;
	/**
	 * Read access to every file under the Java installation, for any caller.
	 */
	private final FilePermission fp_jre = new FilePermission(System.getProperty("java.home") + sep + "-", "read");
	private final FilePermission fp_clspath = new FilePermission(System.getProperty("java.class.path") + File.separator + "-", "read");
	/**
	 * "-" covers every file below the current directory recursively and "." the directory itself;
	 * both are tested only for non-application callers.
	 */
	private final FilePermission fp_curr = new FilePermission("-", "read,write,delete");
	private final FilePermission fp_curr2 = new FilePermission(".", "read,write,delete");	
    /**
     * Full access under the slot and project directories, the only write access this class grants
     * application callers; anything else they ask for goes to the policy.
     */
    private final FilePermission fp_slot = new FilePermission(Macro.SLOTS_DIR + sep + "-", "read,write,delete");
    private FilePermission fp_proj = new FilePermission(Macro.PROJECTS_DIR + sep + "-", "read,write,delete");    
	private final ThreadGroup root_group = getRootGroup();	
	
    /**
     * セキュリティチェックが許可されているクラスかテストする．
     * 主にセキュリティチェックメソッドで利用される．
     *
     * @return true : チェックが必要な場合(許可されていないクラス)，false : チェックが不要な場合(許可されたクラス)
     */
    // loaded with the manager, before it is installed: loading it inside isCalledApp would ask
    // this manager for permission to read its class file, and so on without end
    private static final Class app_loader_class = AppClassLoader.class;

    /**
     * Frames run from the current method outward. For example, [JRE class, AccessController, app
     * class] gives true, and [JRE class, AccessController, JRE class, app class] gives false,
     * since only the frame right after the doPrivileged frames counts. A stack with neither gives
     * false.
     */
    private boolean isCalledApp() {
        Class[] cc = this.getClassContext();
        try {
        	// 呼出し元のスタックに AppClassLoader で読み込まれたクラスがあればアプリからの呼出しとみなす
        	for(int i = 0; i < cc.length; i++) {
        		// Bootstrap classes report a null loader and never count as application code.
        		if(cc[i].getClassLoader() != null) {        		
        			if(cc[i].getClassLoader() instanceof AppClassLoader ) {
        				return(true);
        			}
        		}
        		// what runs under doPrivileged is asked for by the class that called it alone
        		if(cc[i] == AccessController.class) {
        			while(i < cc.length && cc[i] == AccessController.class) i++;
        			return(i < cc.length && cc[i].getClassLoader() instanceof AppClassLoader);
        		}
        	}        			
            return(false);
        } catch(ClassCircularityError cce) {
        	// クラスローダの取得で循環が起きた場合はアプリからの呼出しとはみなさない
        	return(false);
        }
    }

    /**
     * 基本的に許可されていないメソッドはすべてSecurityExceptionを投げるようにする．
     * ただし，JREクラスからセキュリティ関係のチェックで呼ばれる場合は，これらの例外を投げない
     */

    private static ThreadGroup rootGroup = getRootGroup();
 
    /**
     * Follows getParent from the current thread's group up to the group that has no parent.
     */
    private static ThreadGroup getRootGroup() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return(root);
    }
 
    public void checkAccept(String host, int port) {
        /**
         * 待ち受けソケットでの接続受付は許さない
         */
        throw new SecurityException();
    }
	
    public void checkAwtEventQueueAccess() {
        /**
         * アプリ側からイベントのキューを操作することを禁止する．
         */
        if(isCalledApp()) {
            throw new SecurityException();
        }
    }
		
    /**
     * Application callers are always refused. Other callers may use port -1 (which SecurityManager
     * uses for host lookups), 80 and 443. Any other port is refused only while an HTTP proxy is
     * set and the port is not the proxy's: with a proxy on 8080, port 8080 passes and 8443 fails.
     */
    public void checkConnect(String host, int port) {
        if (isCalledApp()) {
            throw new SecurityException();
        }
        if (port != -1 && port != 80 && port != 443) {
            if (PublicVariables.gstate.isUse_http_proxy() && port != PublicVariables.gstate.getProxy_server_port()) {
                throw new SecurityException();
            }
        }
    }
	
    /**
     * Same rule as the two-argument form; context is not used.
     */
    public void checkConnect(String host, int port, Object context) {
        if (isCalledApp()) {
            throw new SecurityException();
        }
        if (port != -1 && port != 80 && port != 443) {
            if (PublicVariables.gstate.isUse_http_proxy() && port != PublicVariables.gstate.getProxy_server_port()) {
                throw new SecurityException();
            }
        }
    }
	
    /**
     * Returns without checking, so application code may create class loaders too.
     */
    public void checkCreateClassLoader() {
        // クラスローダーの作成は許可する
    }
	
    public void checkExec(String cmd) {
        /**
         * アプリがプロセスを開始することを禁止する．
         */
        if(isCalledApp()) {
            throw new SecurityException();
        }
    }
	
    public void checkExit(int status) {
        /**
         * アプリがJVMの停止を行うことを禁止する．
         */
        if(isCalledApp()) {
            throw new SecurityException();
        }
    }
	
    public void checkLink(String lib) {
        /**
         * loadLibraryの実行を許可する．
         */
    }
	
    public void checkListen(int port) {
        /**
         * ソケットの待ち受けをさせない．
         */
        throw new SecurityException();
    }
	
    public void checkMulticast(InetAddress maddr) {
        /**
         * マルチキャストの待ち受けをさせない．
         */
        throw new SecurityException();
    }
	
    /**
     * Each return grants the permission, and any permission that reaches the end goes to the
     * installed policy via super. SSL permissions pass for every caller, while audio record and
     * createRobot always go to the policy.
     */
    public void checkPermission(Permission perm) {
        if (perm instanceof SSLPermission) {
            return; // 許可
        } else if (perm instanceof java.security.SecurityPermission) {
            SecurityPermission sp = (SecurityPermission)perm;
            String target = sp.getName();
            if(!isCalledApp() 
                && (target.startsWith("getProperty")
                ))
            {
                return; // 許可
            }
        } else if (perm instanceof ReflectPermission) {
        	if (!isCalledApp()) {
        		return; // 許可
        	}
        }else if (perm instanceof java.io.FilePermission) {
            java.io.FilePermission fp = (java.io.FilePermission)perm;
            // For example, an application reading a file under java.home passes here. An
            // application writing outside the slot and project directories goes to the policy. A
            // non-application caller passes either way.
            if(fp_jre.implies(fp) || fp_clspath.implies(fp)) {
                return; // 許可
            } else {
                if(isCalledApp()) {
                    if(fp_slot.implies(fp) || fp_proj.implies(fp)) {
                        return; // 許可
                    }
                } else {
                    if(fp_curr.implies(fp) || fp_curr2.implies(fp)) {
                        return; // 許可
                    } else if(fp.getActions().equalsIgnoreCase("read")) {
                        //　読み込みは許可する
                        return; // 許可
                    }
                }
            }
            // アプリ以外からのファイルへのアクセスは上記以外も許可している
            if (!isCalledApp()) {
                return; // 許可
            }
        } else if (perm instanceof RuntimePermission) {
            RuntimePermission rp = (RuntimePermission) perm;
            String target = rp.getName();
            // These four targets pass for every caller; the two name tests ignore case, but the
            // two prefix tests do not.
            if (target.equalsIgnoreCase("charsetProvider") 
                || target.equalsIgnoreCase("getClassLoader")
                || target.startsWith("accessClassInPackage")
                || target.startsWith("defineClassInPackage")
            ){
        		return;
            } else {
	            if (!isCalledApp()) {
	                return;  // 許可
	            }
            }
        } else if (perm instanceof NetPermission) {
            if (!isCalledApp()) {
                return; // 許可
            }
        } else if (perm instanceof PropertyPermission) {
            PropertyPermission pp = (PropertyPermission) perm;
            // Reading any system property is allowed for every caller; other actions only for
            // non-application callers.
            if (pp.getActions().equalsIgnoreCase("read")) {
                /*
                 * 読取の許可
                 */
                return; // 許可
            }
            if (!isCalledApp()) {
                return; // 許可
            }
        } else if (perm instanceof javax.sound.sampled.AudioPermission) {
            AudioPermission ap = (AudioPermission)perm;
            // record goes to the policy for every caller, including non-application code.
            if (!ap.getName().equalsIgnoreCase("record")) {
                /*
                 * 録音以外は許可する
                 */
                return; // 許可
            }
        } else if (perm instanceof AWTPermission) {
            AWTPermission awtp = (AWTPermission)perm;
            // createRobot goes to the policy even for non-application callers.
            if (!isCalledApp() && !awtp.getName().equalsIgnoreCase("createRobot")) {
                return; // 許可
            }
        } else {
            if (!isCalledApp()) {
                /*
                 * アプリからの呼出しでなければ許可する
                 */
                return; // 許可
            }
        }
        super.checkPermission(perm); // SecurityException-> AccessControlException extends SecurityExceptionを投げる
    }
	
    public void checkPrintJobAccess() {
        /**
         * プリントジョブの操作を許可しない
         */
        throw new SecurityException();
    }
	
    public void checkSecurityAccess(String target) {
        /** 
         * 以下以外のセキュリティ関連の操作を禁止する．
         *     putProviderProperty.Sun
         *     putProviderProperty.SUN
         */
        if (target.startsWith("putProviderProperty.Sun")
            || target.startsWith("putProviderProperty.SUN")) {
            return; //許可
        }
        throw new SecurityException();
    }
	
    public void checkSetFactory() {
        /**
         * ファクトリーをセットさせない．
         */
        throw new SecurityException();
    }
	
    public void checkSystemClipboardAccess() {
        /**
         * クリップボードの操作は許可する．
         */
        return; //許可
    }
	
    /**
     * Returns true for every other caller, letting the window be shown.
     */
    public boolean checkTopLevelWindow(Object window) {
        /**
         * アプリからはトップレベルのウィンドウを作らせない
         */
        if (this.isCalledApp()) {
            throw new SecurityException();
        }
        return(true);
    }
}
