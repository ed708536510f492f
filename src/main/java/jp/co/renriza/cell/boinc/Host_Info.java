/*
 * Holds the description of one host and moves it to and from the <host_info> XML form, one element
 * per line. write prints every field through PublicFunctions.fprintf, with doubles formatted by
 * PublicFunctions.format. parse reads lines until </host_info> and stores each recognised value
 * into the same fields that write and the getters read. parse expects the reader to be placed just
 * after the opening <host_info> line, since it has no branch for that tag and would report it as
 * unrecognized.
 */
package jp.co.renriza.cell.boinc;

import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;

/**
 * What the client knows of this host: its names, processor, benchmark figures, memory and disk.
 * Kept in client_state.xml and sent to the scheduler as <host_info>.
 */
public class Host_Info {
	/**
	 * Numeric fields start at zero until parse or a setter fills them, so write prints zero for
	 * any field not yet set.
	 */
	private int timezone;
	/**
	 * String fields start empty rather than null, so write emits an empty element such as
	 * <domain_name></domain_name> instead of the text "null".
	 */
	private String domain_name = "";
	private String serialnum = "";
	private String ip_addr = "";
	private int p_ncpus;
	private String p_vendor = "";
	private String p_model = "";
	private double p_fpops;
	private double p_iops;
	private double p_membw;
	/**
	 * The three error counts are ints, so parse reads them with parse_int and write concatenates
	 * them directly without PublicFunctions.format.
	 */
	private int p_fpop_err;
	private int p_iop_err;
	private int p_membw_err;
	private double p_calculated;
	private String os_name = "";
	private String os_version = "";
	private double m_nbytes;
	private double m_cache;
	private double m_swap;
	private double d_total;
	private double d_free;

	// write the host info as XML, one field per line.
	public int write(PrintStream out) {
		// Always returns 0, because no step here checks for a write failure. Each element goes on
		// its own line with four spaces of indent. This layout matters because parse matches one
		// tag per line read. String values are written as they are, so reading them back relies on
		// each value staying on a single line.
		PublicFunctions.fprintf(out, "<host_info>\n");
		PublicFunctions.fprintf(out, "    <timezone>" + timezone + "</timezone>\n");
		PublicFunctions.fprintf(out, "    <domain_name>" + domain_name + "</domain_name>\n");
		PublicFunctions.fprintf(out, "    <serialnum>" + serialnum + "</serialnum>\n");
		PublicFunctions.fprintf(out, "    <ip_addr>" + ip_addr + "</ip_addr>\n");
		PublicFunctions.fprintf(out, "    <p_ncpus>" + p_ncpus + "</p_ncpus>\n");
		PublicFunctions.fprintf(out, "    <p_vendor>" + p_vendor + "</p_vendor>\n");
		PublicFunctions.fprintf(out, "    <p_model>" + p_model + "</p_model>\n");
		// Doubles pass through PublicFunctions.format, while ints are joined with plain string
		// concatenation. parse reads each field back with the helper matching its type.
		PublicFunctions.fprintf(out, "    <p_fpops>" + PublicFunctions.format(p_fpops) + "</p_fpops>\n");
		PublicFunctions.fprintf(out, "    <p_iops>" + PublicFunctions.format(p_iops) + "</p_iops>\n");
		PublicFunctions.fprintf(out, "    <p_membw>" + PublicFunctions.format(p_membw) + "</p_membw>\n");
		PublicFunctions.fprintf(out, "    <p_fpop_err>" + p_fpop_err + "</p_fpop_err>\n");
		PublicFunctions.fprintf(out, "    <p_iop_err>" + p_iop_err + "</p_iop_err>\n");
		PublicFunctions.fprintf(out, "    <p_membw_err>" + p_membw_err + "</p_membw_err>\n");
		PublicFunctions.fprintf(out, "    <p_calculated>" + PublicFunctions.format(p_calculated) + "</p_calculated>\n");
		PublicFunctions.fprintf(out, "    <os_name>" + os_name + "</os_name>\n");
		PublicFunctions.fprintf(out, "    <os_version>" + os_version + "</os_version>\n");
		PublicFunctions.fprintf(out, "    <m_nbytes>" + PublicFunctions.format(m_nbytes) + "</m_nbytes>\n");
		PublicFunctions.fprintf(out, "    <m_cache>" + PublicFunctions.format(m_cache) + "</m_cache>\n");
		PublicFunctions.fprintf(out, "    <m_swap>" + PublicFunctions.format(m_swap) + "</m_swap>\n");
		PublicFunctions.fprintf(out, "    <d_total>" + PublicFunctions.format(d_total) + "</d_total>\n");
		PublicFunctions.fprintf(out, "    <d_free>" + PublicFunctions.format(d_free) + "</d_free>\n");
		PublicFunctions.fprintf(out, "</host_info>\n");
		return 0;
	}

	// parse a <host_info> element; returns 0 at </host_info>.
	public int parse(RandomAccessFile in) {
		String buf;
		// The three holders are reused for every line. Each field assignment reads a holder only
		// in the branch whose helper reported a match, so a value left over from an earlier line
		// is never stored.
		_int _temp_int = new _int();
		_String _temp_str = new _String();
		_double _temp_double = new _double();
		try {
			// RandomAccessFile.readLine turns each byte into one char without charset decoding, so
			// any non-ASCII text in names or models arrives as separate Latin-1 characters.
			while ((buf = in.readLine()) != null) {
				// The closing tag is tested first, and the else-if chain means the first matching
				// tag wins, so one line sets at most one field. A line that matches no tag is
				// reported through msg_printf at MSG_ERROR and skipped, and the loop keeps
				// reading.
				if (PublicFunctions.match_tag(buf, "</host_info>")) return 0;
				else if (PublicFunctions.parse_int(buf, "<timezone>", _temp_int)) timezone = _temp_int.value;
				else if (PublicFunctions.parse_str(buf, "<domain_name>", _temp_str)) domain_name = _temp_str.value;
				else if (PublicFunctions.parse_str(buf, "<serialnum>", _temp_str)) serialnum = _temp_str.value;
				else if (PublicFunctions.parse_str(buf, "<ip_addr>", _temp_str)) ip_addr = _temp_str.value;
				else if (PublicFunctions.parse_int(buf, "<p_ncpus>", _temp_int)) p_ncpus = _temp_int.value;
				else if (PublicFunctions.parse_str(buf, "<p_vendor>", _temp_str)) p_vendor = _temp_str.value;
				else if (PublicFunctions.parse_str(buf, "<p_model>", _temp_str)) p_model = _temp_str.value;
				else if (PublicFunctions.parse_double(buf, "<p_fpops>", _temp_double)) p_fpops = _temp_double.value;
				else if (PublicFunctions.parse_double(buf, "<p_iops>", _temp_double)) p_iops = _temp_double.value;
				else if (PublicFunctions.parse_double(buf, "<p_membw>", _temp_double)) p_membw = _temp_double.value;
				else if (PublicFunctions.parse_int(buf, "<p_fpop_err>", _temp_int)) p_fpop_err = _temp_int.value;
				else if (PublicFunctions.parse_int(buf, "<p_iop_err>", _temp_int)) p_iop_err = _temp_int.value;
				else if (PublicFunctions.parse_int(buf, "<p_membw_err>", _temp_int)) p_membw_err = _temp_int.value;
				else if (PublicFunctions.parse_double(buf, "<p_calculated>", _temp_double)) p_calculated = _temp_double.value;
				else if (PublicFunctions.parse_str(buf, "<os_name>", _temp_str)) os_name = _temp_str.value;
				else if (PublicFunctions.parse_str(buf, "<os_version>", _temp_str)) os_version = _temp_str.value;
				else if (PublicFunctions.parse_double(buf, "<m_nbytes>", _temp_double)) m_nbytes = _temp_double.value;
				else if (PublicFunctions.parse_double(buf, "<m_cache>", _temp_double)) m_cache = _temp_double.value;
				else if (PublicFunctions.parse_double(buf, "<m_swap>", _temp_double)) m_swap = _temp_double.value;
				else if (PublicFunctions.parse_double(buf, "<d_total>", _temp_double)) d_total = _temp_double.value;
				else if (PublicFunctions.parse_double(buf, "<d_free>", _temp_double)) d_free = _temp_double.value;
				else PublicFunctions.msg_printf(null, Macro.MSG_ERROR, "HOST_INFO::parse(): unrecognized: " + buf);
			}
		} catch (IOException e) {
			// An I/O error is only printed. Control then falls out of the loop to the parse-error
			// return, and fields set before the failure keep their new values.
			e.printStackTrace();
		}
		// Reached when the file ends without </host_info> or after an I/O error. In both cases the
		// caller gets ERR_XML_PARSE rather than 0, even though some fields may already have
		// changed.
		return Macro.ERR_XML_PARSE;
	}

	/**
	 * The accessors from here down store and return fields with no checks. A string setter given
	 * null makes write print "null" for that element.
	 */
	public int getTimezone() {
		return timezone;
	}
	public void setTimezone(int timezone) {
		this.timezone = timezone;
	}

	public String getDomain_name() {
		return domain_name;
	}
	public void setDomain_name(String domain_name) {
		this.domain_name = domain_name;
	}

	public String getSerialnum() {
		return serialnum;
	}
	public void setSerialnum(String serialnum) {
		this.serialnum = serialnum;
	}

	public String getIp_addr() {
		return ip_addr;
	}
	public void setIp_addr(String ip_addr) {
		this.ip_addr = ip_addr;
	}

	/**
	 * setP_ncpus accepts any int, including zero or a negative count, and write prints it
	 * unchanged.
	 */
	public int getP_ncpus() {
		return p_ncpus;
	}
	public void setP_ncpus(int p_ncpus) {
		this.p_ncpus = p_ncpus;
	}

	public String getP_vendor() {
		return p_vendor;
	}
	public void setP_vendor(String p_vendor) {
		this.p_vendor = p_vendor;
	}

	public String getP_model() {
		return p_model;
	}
	public void setP_model(String p_model) {
		this.p_model = p_model;
	}

	public double getP_fpops() {
		return p_fpops;
	}
	public void setP_fpops(double p_fpops) {
		this.p_fpops = p_fpops;
	}

	public double getP_iops() {
		return p_iops;
	}
	public void setP_iops(double p_iops) {
		this.p_iops = p_iops;
	}

	public double getP_membw() {
		return p_membw;
	}
	public void setP_membw(double p_membw) {
		this.p_membw = p_membw;
	}

	public int getP_fpop_err() {
		return p_fpop_err;
	}
	public void setP_fpop_err(int p_fpop_err) {
		this.p_fpop_err = p_fpop_err;
	}

	public int getP_iop_err() {
		return p_iop_err;
	}
	public void setP_iop_err(int p_iop_err) {
		this.p_iop_err = p_iop_err;
	}

	public int getP_membw_err() {
		return p_membw_err;
	}
	public void setP_membw_err(int p_membw_err) {
		this.p_membw_err = p_membw_err;
	}

	/**
	 * p_calculated is only stored, written and parsed here; nothing in this class derives it from
	 * the other benchmark fields.
	 */
	public double getP_calculated() {
		return p_calculated;
	}
	public void setP_calculated(double p_calculated) {
		this.p_calculated = p_calculated;
	}

	public String getOs_name() {
		return os_name;
	}
	public void setOs_name(String os_name) {
		this.os_name = os_name;
	}

	public String getOs_version() {
		return os_version;
	}
	public void setOs_version(String os_version) {
		this.os_version = os_version;
	}

	public double getM_nbytes() {
		return m_nbytes;
	}
	public void setM_nbytes(double m_nbytes) {
		this.m_nbytes = m_nbytes;
	}

	public double getM_cache() {
		return m_cache;
	}
	public void setM_cache(double m_cache) {
		this.m_cache = m_cache;
	}

	public double getM_swap() {
		return m_swap;
	}
	public void setM_swap(double m_swap) {
		this.m_swap = m_swap;
	}

	public double getD_total() {
		return d_total;
	}
	public void setD_total(double d_total) {
		this.d_total = d_total;
	}

	/**
	 * d_free and d_total are independent doubles. Nothing here checks that free space stays at or
	 * below the total.
	 */
	public double getD_free() {
		return d_free;
	}
	public void setD_free(double d_free) {
		this.d_free = d_free;
	}
}
