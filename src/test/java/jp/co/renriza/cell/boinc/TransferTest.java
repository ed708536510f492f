package jp.co.renriza.cell.boinc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.KeyPair;

import org.junit.Test;

import server.StandInServer;

public class TransferTest extends ClientTestBase {
	private Project project;

	private Project attached() throws Exception {
		start_server("server-data");
		final Project p = attach(StandInServer.DEFAULT_KEY);
		assertTrue(run_until(() -> !p.isTentative(), 20));
		p.setMin_rpc_time(new java.util.Date(System.currentTimeMillis() + 1000000));
		return p;
	}

	// a file the stand-in serves, known to the client (sticky: no result needs it)
	private File_Info served_file(String name, byte[] data, String md5) throws Exception {
		Files.write(new File("server-data/download/" + name).toPath(), data);
		File_Info fip = new File_Info();
		fip.setName(name);
		fip.setProject(project);
		fip.getUrls().add(server.getUrl() + "download/" + name);
		fip.setNbytes(data.length);
		fip.setMd5_cksum(md5);
		fip.setSticky(true);
		cs.getFile_infos().add(fip);
		return fip;
	}

	private static byte[] data(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + i / 7);
		return b;
	}

	private String local(File_Info fip) {
		_String path = new _String();
		PublicFunctions.get_pathname(fip, path);
		return path.value;
	}

	@Test
	public void download_resumes_and_is_checked() throws Exception {
		project = attached();
		byte[] d = data(100000);
		final File_Info fip = served_file("big", d, md5(d));
		byte[] half = new byte[40000];
		System.arraycopy(d, 0, half, 0, half.length);
		Files.write(new File(local(fip)).toPath(), half);
		assertTrue(run_until(() -> fip.getStatus() == Macro.FILE_PRESENT && fip.getPers_file_xfer() == null, 20));
		assertArrayEquals(d, Files.readAllBytes(new File(local(fip)).toPath()));
		assertEquals(0, cs.getPers_file_xfers().getPers_file_xfers().size());
		assertTrue(read(Macro.STATE_FILE_NAME).contains("<name>big</name>\n    <nbytes>100000</nbytes>"));
	}

	@Test
	public void md5_mismatch_is_retried_then_given_up() throws Exception {
		project = attached();
		final File_Info fip = served_file("bad", data(5000), "0123456789abcdef0123456789abcdef");
		assertTrue(run_until(() -> fip.getPers_file_xfer() != null && fip.getPers_file_xfer().getNretry() > 0, 20));
		Pers_File_Xfer pfx = fip.getPers_file_xfer();
		assertEquals(Macro.FILE_NOT_PRESENT, fip.getStatus());
		assertFalse(new File(local(fip)).exists());
		assertTrue(pfx.getNext_request_time() > System.currentTimeMillis() / 1000);

		// past the give-up period, the next failure gives up
		pfx.setFirst_request_time(0);
		pfx.setNext_request_time(0);
		assertTrue(run_until(() -> fip.getStatus() == Macro.ERR_GIVEUP_DOWNLOAD, 20));
	}

	@Test
	public void executables_wait_for_the_users_approval() throws Exception {
		project = attached();
		write(Macro.GLOBAL_PREFS_FILE_NAME, "<global_preferences>\n<confirm_executable/>\n</global_preferences>\n");
		cs.getGlobal_prefs().parse_file("");
		byte[] d = data(300);
		final File_Info yes = served_file("app_yes", d, md5(d));
		final File_Info no = served_file("app_no", d, md5(d));
		yes.setExecutable(true);
		no.setExecutable(true);
		assertTrue(run_until(() -> yes.isApproval_pending() && no.isApproval_pending(), 20));
		assertEquals(Macro.FILE_NOT_PRESENT, yes.getStatus());
		java.io.InputStream in = System.in;
		System.setIn(new java.io.ByteArrayInputStream((cs.getFile_infos().indexOf(yes) < cs.getFile_infos().indexOf(no)
				? "y\nn\n" : "n\ny\n").getBytes()));
		try {
			cs.approve_executables();
		} finally {
			System.setIn(in);
		}
		assertEquals(Macro.FILE_PRESENT, yes.getStatus());
		assertEquals(Macro.ERR_USER_REJECTED, no.getStatus());
	}

	@Test
	public void missing_file_gives_up_at_once() throws Exception {
		project = attached();
		final File_Info fip = served_file("gone", data(10), "");
		new File("server-data/download/gone").delete();
		assertTrue(run_until(() -> fip.getStatus() == Macro.ERR_GIVEUP_DOWNLOAD, 20));
	}

	// an output file of the client, to be uploaded to the stand-in
	private File_Info output_file(String name, byte[] d) throws Exception {
		final File_Info fip = new File_Info();
		fip.setName(name);
		fip.setProject(project);
		fip.getUrls().add(server.getUrl() + "upload_handler");
		String xml = "<name>" + name + "</name>\n<max_nbytes>10000000</max_nbytes>\n";
		fip.setSigned_xml(xml);
		fip.setXml_signature(md5(xml.getBytes("ISO-8859-1")));
		fip.setGenerated_locally(true);
		fip.setUpload_when_present(true);
		fip.setStatus(Macro.FILE_PRESENT);
		fip.setNbytes(d.length);
		fip.setSticky(true);
		Files.write(new File(local(fip)).toPath(), d);
		return fip;
	}

	@Test
	public void upload_asks_the_size_then_sends_the_rest() throws Exception {
		project = attached();
		byte[] d = data(70000);
		final File_Info fip = output_file("result_x_out", d);
		byte[] part = new byte[30000];
		System.arraycopy(d, 0, part, 0, part.length);
		Files.write(new File("server-data/upload/result_x_out").toPath(), part);
		cs.getFile_infos().add(fip);
		assertTrue(run_until(() -> fip.isUploaded() && fip.getPers_file_xfer() == null, 20));
		assertArrayEquals(d, Files.readAllBytes(new File("server-data/upload/result_x_out").toPath()));
		assertTrue(read(Macro.STATE_FILE_NAME).contains("<uploaded/>"));
	}

	@Test
	public void signature_check() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair keys = gen.generateKeyPair();
		BigInteger n = ((RSAPublicKey) keys.getPublic()).getModulus();
		String key = "1024\n" + hex(n.toByteArray(), 128) + hex(((RSAPublicKey) keys.getPublic()).getPublicExponent().toByteArray(), 128) + "\n.\n";
		byte[] d = data(3000);
		Files.write(new File("signed").toPath(), d);

		// the signed block: type 1 padding, then the MD5 in hex and a zero byte
		byte[] block = new byte[128];
		block[1] = 1;
		String md5 = md5(d);
		int start = 128 - 64;
		for (int i = 2; i < start - 1; i++) block[i] = (byte) 0xff;
		System.arraycopy(md5.getBytes("ISO-8859-1"), 0, block, start, 32);
		BigInteger sig = new BigInteger(1, block).modPow(((RSAPrivateKey) keys.getPrivate()).getPrivateExponent(), n);
		String signature = hex(sig.toByteArray(), 128) + "\n.\n";

		_boolean ok = new _boolean();
		assertEquals(0, PublicFunctions.verify_file2("signed", signature, key, ok));
		assertTrue(ok.value);
		d[0]++;
		Files.write(new File("signed").toPath(), d);
		assertEquals(0, PublicFunctions.verify_file2("signed", signature, key, ok));
		assertFalse(ok.value);

		// padding must follow the block type at once
		d[0]--;
		Files.write(new File("signed").toPath(), d);
		block[2] = 0x12;
		sig = new BigInteger(1, block).modPow(((RSAPrivateKey) keys.getPrivate()).getPrivateExponent(), n);
		ok.value = false;
		assertTrue(PublicFunctions.verify_file2("signed", hex(sig.toByteArray(), 128), key, ok) != 0 && !ok.value);
	}

	@Test
	public void download_keeps_to_the_byte_limit() throws Exception {
		project = attached();
		byte[] d = data(60000);
		cs.getNet_xfers().setMax_bytes_sec_down(10000);
		cs.getNet_xfers().setBytes_left_down(0);
		// an upload, not limited, goes on at the same time
		final File_Info up = output_file("result_y_out", data(3000000));
		cs.getFile_infos().add(up);
		final File_Info fip = served_file("slow", d, md5(d));
		long start = System.currentTimeMillis();
		assertTrue(run_until(() -> fip.getStatus() == Macro.FILE_PRESENT, 20));
		assertTrue("" + (System.currentTimeMillis() - start), System.currentTimeMillis() - start >= 1500);
		assertTrue(run_until(() -> up.isUploaded(), 20));
	}

	@Test
	public void head_and_post_requests_end_as_asked() throws Exception {
		project = attached();
		Http_Op head = new Http_Op();
		assertEquals(0, head.init_head(server.getUrl()));
		assertEquals("HEAD", head.getHttpCon().getRequestMethod());

		// a POST whose input file is gone by the time it is sent fails, and does not wait forever
		write("post_in", "data");
		final Http_Op op = new Http_Op();
		assertEquals(0, op.init_post2(server.getUrl() + "upload_handler", "<data_server_request/>\n", "post_in", 0));
		new File("post_in").delete();
		Http_Op_Set ops = new Http_Op_Set(cs.getNet_xfers());
		assertEquals(0, ops.insert(op));
		long end = System.currentTimeMillis() + 10000;
		while (!op.http_op_done() && System.currentTimeMillis() < end) {
			cs.getNet_xfers().poll();
			ops.poll();
			PublicFunctions.boinc_sleep(0.02);
		}
		assertEquals(Macro.ERR_FOPEN, op.getHttp_op_retval());
	}

	// the last n bytes of b (zero-padded in front) as hex
	static String hex(byte[] b, int n) {
		StringBuilder s = new StringBuilder();
		for (int i = b.length - n; i < b.length; i++) {
			s.append(String.format("%02x", i < 0 ? 0 : b[i] & 0xff));
		}
		return s.toString();
	}

	static String md5(byte[] d) throws Exception {
		return hex(java.security.MessageDigest.getInstance("MD5").digest(d), 16);
	}
}
