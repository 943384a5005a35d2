/*
 * Implements the Protocol interface for a radio programmed over a text command console. Each
 * command is a newline-terminated line of space-separated key=value pairs, and the radio answers
 * with data lines and then a status line holding the command name and "Ok". The public start_*
 * methods queue one job at a time on a single worker thread. doWrite and doRead open the link,
 * authorize with the stored password hash and check the firmware, then call per-section writers or
 * readers in a fixed order; these turn DocumentsStorage documents into command lines, or parse
 * comma-separated key:value answers back into documents. The volatile is_started flag is shared
 * between the caller and that thread: stop clears it, every loop checks it, and last_result
 * becomes 0 only when a job runs to its end.
 */
package arg.protocols;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import gen.configurations.ConfigurationUtils;
import gen.configurations.Document;
import gen.configurations.DocumentHashMap;
import gen.configurations.DocumentsStorage;
import gen.configurations.documents.AdditionalEncryptionKey;
import gen.configurations.documents.Channel;
import gen.configurations.documents.Contact;
import gen.configurations.documents.EncryptionKey;
import gen.configurations.documents.Roamlist;
import gen.configurations.documents.RxList;
import gen.configurations.documents.Scanlist;
import gen.configurations.documents.Zone;
import gen.prefs.App;
import gen.radio.Radio;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import belrivio.PRINT;
import belrivio.PhyLinkProvider;

import protocols.Protocol;

/**
 * Each instance keeps its own started flag and result, while the executor and the password hash
 * are static and shared by every instance.
 */
public class A73Protocol implements Protocol {

	/**
	 * Used in place of a null listener, so doWrite and doRead can report progress and messages
	 * without null checks.
	 */
	private static final ProgressListener DUMMY_PL = new ProgressListener() {
		@Override public void new_progress(final double p) {/* do-nothing */}
		@Override public void set_msg(final String m) {/* do-nothing */}};

	/**
	 * Lowest firmware version syncExchange accepts, compared with the cmd_ver answer after its
	 * dots are stripped.
	 */
	private static final int min_version = 10000;
	/**
	 * One worker thread shared by all instances, so queued jobs run one after another. Its
	 * getActiveCount lets stop and isStopped see whether a job is still running.
	 */
	private static final ThreadPoolExecutor service = (ThreadPoolExecutor)Executors.newFixedThreadPool(1);
	/**
	 * Maps configuration keys of a channel document to the short field names the radio uses on
	 * cmd_chans lines, both when writing and when parsing read answers. As a HashMap, its
	 * iteration order sets no fixed order of fields on the line.
	 */
	private static final Map<String, String> dicti;
	/**
	 * Password hash sent as the first line of each session; because it is static, setting it
	 * affects every instance and every later job.
	 */
	private static String m_pwd_hash = "";

	public static void setPassword(final String pwd_hash) {
		m_pwd_hash = pwd_hash;
	}

	public static String getPassword() {
		return m_pwd_hash;
	}

	static {
		dicti = new HashMap<>();
		dicti.put("chan_id"			,"ch");
		dicti.put("chan_name"		,"name");
		dicti.put("mode"			,"mode");
		dicti.put("scanlist"		,"scanlist");
		dicti.put("autoscan"		,"autoscan");
		dicti.put("rx_freq"			,"rxf");
		dicti.put("tx_freq"			,"txf");
		dicti.put("power"			,"pow");
		dicti.put("sql"				,"sql");
		dicti.put("rx_pl_dpl"		,"rpldpl");
		dicti.put("tx_pl_dpl"		,"tpldpl");
		dicti.put("band"			,"band");
		dicti.put("analog_polit"	,"apol");
		dicti.put("rx_cc"			,"rcc");
		dicti.put("tx_cc"			,"tcc");
		dicti.put("ts"				,"ts");
		dicti.put("digital_polit"	,"dpol");
		dicti.put("rx_list"			,"rlist");
		dicti.put("tx_contact"		,"tcont");
		dicti.put("tot"				,"tot");
		dicti.put("roam_list"		,"roamlist");
		dicti.put("enc_key"			,"enc_key");
		dicti.put("enc_level"		,"enc_level");
		dicti.put("lc_enc_key"		,"lc_enc_key");
		dicti.put("rmo_direct_call"	,"rmo_dcall");
	}

	/**
	 * Set by a start_* method before a job is queued and cleared when the job ends or stop is
	 * called; section loops poll it so they can end early.
	 */
	private volatile boolean is_started = false;
	/**
	 * -1 while a job runs or after it fails, and 0 once a job finishes without an exception.
	 */
	private volatile int last_result = -1;

	/**
	 * Consumes answer lines until one contains cmd, printing each, and requires that line to also
	 * contain Ok; lines without cmd are skipped with no limit. Timed-out reads are counted across
	 * the whole call without a reset, so the fourth null read throws err_code.101. For example,
	 * with cmd_zones the lines "m0:1" and then "cmd_zones: Ok" pass, while "cmd_zones: Error"
	 * throws err_code.102.
	 */
	private void check_answer(final PhyLinkProvider phy_link, final String cmd) throws IOException {
		int attempts = 3;
		String answ = phy_link.read(5000);

		while (true) {
			if (answ != null) {
				PRINT.P(answ);
				if (answ.contains(cmd)) break;}
			else
				if (attempts != 0) {attempts--;}
				else {throw new IOException("err_code.101");}
			answ = phy_link.read(5000);
		}

		if (!answ.contains("Ok"))
			throw new IOException("err_code.102");
	}

	/**
	 * Reads one answer line with the default 5000 ms timeout.
	 */
	private String get_answer(final PhyLinkProvider phy_link) throws IOException {
		return get_answer(phy_link, 5000);
	}

	/**
	 * Unlike check_answer, a single timed-out read is fatal and throws err_code.101; any non-null
	 * line is returned as it came, line ending included.
	 */
	private String get_answer(final PhyLinkProvider phy_link, final int tmt_ms) throws IOException {
		final String answ = phy_link.read(tmt_ms);

		if (null == answ) {
			throw new IOException("err_code.101");}

		PRINT.P(answ);

		return answ;
	}

	/**
	 * Sends the password hash up to five times, waiting 1000 ms for each answer. "Authorization
	 * error" aborts the job with err_code.2001, and "Syntax error" is taken as the sign that the
	 * session is open. False is returned only when five tries bring neither answer; otherwise
	 * cmd_ver is read and checked against min_version.
	 */
	private boolean syncExchange(final PhyLinkProvider phy_link) throws IOException {
		String answer;
		int i=0;

		while (i<5) {
			// Simple authorization
			answer= phy_link.write(m_pwd_hash +"\n").get_answer(1000);
			if (null != answer) {
				if (answer.contains("Authorization error")) {
					throw new IOException("err_code.2001");}
				if (answer.contains("Syntax error")) {
					break;}}
			i++;}

		// i reaches 5 only when the loop ran out without hitting the break.
		if (i>=5) return false;

		// Check firmware version
		phy_link.write("cmd_ver\n");
		answer= get_answer(phy_link, 1000);
		// Dots and the CRLF are removed so the version reads as one integer. For example
		// "1.2.3\r\n" becomes 123, which is below min_version and is rejected.
		answer= answer.replaceAll("\\.", "");
		answer= answer.replaceAll("\r\n", "");

		int ver= 0;
		// An answer that cannot be parsed leaves ver at 0, which then fails the min_version check
		// with the message below.
		try {ver = Integer.parseInt(answer);} catch (final Exception ex) {ex.printStackTrace();}

		if (min_version > ver)
			throw new IOException("Incorrect radio software version: "+ver+" required: "+min_version);

		PRINT.LN("Radio software version: "+ver);

		return true;
	}

	/**
	 * Reads the license id and checks that the band limits it carries match the radio descriptor.
	 * The second get_answer consumes the status line that follows the id.
	 */
	private void checkRadioBand(final PhyLinkProvider phy_link) throws IOException {
		String answer;

		// Check actual band by license info
		phy_link.write("cmd_lic id\n");
		answer= get_answer(phy_link, 1000);
		get_answer(phy_link, 1000);

		answer= answer.replaceAll("\r\n", "");

		// Only an id of exactly 32 characters, after the CRLF is stripped, is accepted.
		if (answer.length() != 32)
			throw new IOException("err_code.102");

		// Characters 24 to 27 and 28 to 31 are hex megahertz values. For example "01B0" parses to
		// 432 and is compared as 432000000 Hz.
		final int f_low = Integer.parseInt(answer.subSequence(24, 28).toString(), 16) * 1000000;
		final int f_high = Integer.parseInt(answer.subSequence(28, 32).toString(), 16) * 1000000;

		// If either limit differs from the descriptor, the job aborts with err_code.1004 before
		// anything is written.
		if (Radio.getDescriptor().getFreqLow() != f_low)
			throw new IOException("err_code.1004");

		if (Radio.getDescriptor().getFreqHigh() != f_high)
			throw new IOException("err_code.1004");
	}

	/**
	 * Appends "p=value " with the value taken from sec. A missing value becomes -1, and spaces
	 * become underscores because spaces separate fields on the command line; for example
	 * station_name "Base 1" becomes "station_name=Base_1 ".
	 */
	private void addParameter(final StringBuilder sb, final Document sec, final String p) {
		sb.append(p); sb.append("=");
		sb.append((sec.getValueString(p, "-1")).replaceAll(" ", "_"));
		sb.append(" ");
	}

	/**
	 * Builds one cmd_chans line from every dicti key present in sec, using the short names, then
	 * waits for the cmd_chans Ok. Keys with no value are logged and left out, and the first flag
	 * keeps exactly one space between fields. For example chan_id 3 and chan_name "Ch 3" yield
	 * "ch=3" and "name=Ch_3".
	 */
	private void writeChannel(final PhyLinkProvider phy_link, final Document sec) throws IOException {
		final StringBuilder sb = new StringBuilder();

		sb.append("cmd_chans ");
		final Set<String> keys = dicti.keySet();
		String val;
		boolean first = true;

		for (final String k : keys) {

			val= sec.getValue(k);

			if (null == val) {
				PRINT.LN("Value for key: "+k+" not found!");
				continue;}

			if( ! first) {
				sb.append(" ");
			}
			sb.append(dicti.get(k));
			sb.append("=");
			sb.append(val.replace(" ", "_"));
			first = false;
		}

		sb.append("\n");
		final String s = sb.toString();

		PRINT.P(s);
		phy_link.write(s);
		this.check_answer(phy_link, "cmd_chans");
	}

	/**
	 * Linear search of channs for the document whose chan_id parses to ch_id. It returns null when
	 * no document has that id, and writeChannels then sends an empty slot.
	 */
	private Document getChannelSection(final Set<Document> channs, final int ch_id) {
		for (final Document sec: channs) {
			final int id = Integer.parseInt(sec.getValue("chan_id"));
			if (ch_id == id)
				return sec;
		}
		return null;
	}

	/**
	 * Clears the radio's channels, then sends every slot from 0 to MAX_NOF_CHANNELS-1 with one
	 * line and one acknowledgement each, so slots with no document are overwritten. Each slot
	 * advances progress by step, which is why doWrite counts MAX_NOF_CHANNELS rather than the
	 * number of channel documents. Returns the updated progress for the next section.
	 */
	private double writeChannels(final PhyLinkProvider phy_link, final DocumentsStorage conf, final ProgressListener l,
								 double progress, final double step) throws IOException, InterruptedException {

		final Set<Document> channs = conf.getDocuments("chan_setts");
		String s;

		//Clear all channs
		s = "cmd_chans removeall\n";
		PRINT.P(s);
		phy_link.write(s);
		Thread.sleep(100);
		this.check_answer(phy_link, "cmd_chans");

		for (int i=0;i<Channel.MAX_NOF_CHANNELS;i++) {

			final Document sec = getChannelSection(channs, i);
			if (sec != null) {
				writeChannel(phy_link, sec);
			} else {
				// Placeholder for an unused slot, with name, mode and both frequencies set to 0.
				s = "cmd_chans ch="+i+" name=0 mode=0 rxf=0 txf=0\n";
				PRINT.P(s);
				phy_link.write(s);
				this.check_answer(phy_link, "cmd_chans");
			}
			progress += step;
			l.new_progress(progress);
			// A stop request ends the loop after the current slot, so the later slots are not
			// written.
			if (!is_started) break;
		}

		return progress;
	}

	/**
	 * Sends each general-settings section that is present as its own cmd_gensetts line, then a
	 * timestamp line, then handles the password and sends a save command. Only the first document
	 * of each type is used. After each line is sent, sb goes back to the bare "cmd_gensetts "
	 * prefix, so a missing section sends nothing and the prefix carries over to the next section
	 * or to the timestamp.
	 */
	private void writeMainSettings(final PhyLinkProvider phy_link, final DocumentsStorage conf) throws IOException {
		if (!is_started) return;

		StringBuilder sb = new StringBuilder();
		String key;

		key = "main_sets";
		sb.append("cmd_gensetts ");
		Set<Document> documents = conf.getDocuments(key);

		if (!documents.isEmpty()) {
			// toArray()[0] takes whichever document the set yields first, so only one document per
			// section type is sent.
			Document sec = (Document) (documents.toArray())[0];
			addParameter(sb, sec, "station_name");
			addParameter(sb, sec, "silence_mode");
			addParameter(sb, sec, "start_sound");
			addParameter(sb, sec, "call_end_sound");
			addParameter(sb, sec, "chan_alert");
			addParameter(sb, sec, "batt_save");
			addParameter(sb, sec, "startup_pin_set");
			addParameter(sb, sec, "startup_pin_d1");
			addParameter(sb, sec, "startup_pin_d2");
			addParameter(sb, sec, "startup_pin_d3");

			sb.append("\n");
			PRINT.P(sb.toString());
			phy_link.write(sb.toString());
			check_answer(phy_link, "cmd_gensetts");
			sb = new StringBuilder();
			sb.append("cmd_gensetts ");
		}

		key = "btns_sets";
		documents = conf.getDocuments(key);

		if (!documents.isEmpty()) {
			Document sec = (Document) (documents.toArray())[0];
			addParameter(sb, sec, "btn1_short");
			addParameter(sb, sec, "btn1_long");
			addParameter(sb, sec, "btn2_short");
			addParameter(sb, sec, "btn2_long");

			addParameter(sb, sec, "long_press_duration");
			addParameter(sb, sec, "mic_vox_threshold");
			addParameter(sb, sec, "ptt_btn_settings");

			addParameter(sb, sec, "calltone_level");
			addParameter(sb, sec, "calltone_duration");
			sb.append("\n");
			PRINT.P(sb);
			phy_link.write(sb.toString());
			check_answer(phy_link, "cmd_gensetts");
			sb = new StringBuilder();
			sb.append("cmd_gensetts ");
		}

		key = "digi_sets";
		documents = conf.getDocuments(key);

		if (!documents.isEmpty()) {
			Document sec = (Document) (documents.toArray())[0];
			addParameter(sb, sec, "station_id");
			addParameter(sb, sec, "grp_call_tmt");
			addParameter(sb, sec, "ind_call_tmt");
			addParameter(sb, sec, "bs_act_timeout");

			addParameter(sb, sec, "vocoder");
			addParameter(sb, sec, "bcast_dec");
			addParameter(sb, sec, "c_alert_dec");
			addParameter(sb, sec, "r_check_dec");
			addParameter(sb, sec, "radio_mon_dec");
			addParameter(sb, sec, "dmr_data_on");

			sb.append("\n");
			PRINT.P(sb.toString());
			phy_link.write(sb.toString());
			check_answer(phy_link, "cmd_gensetts");

			// When station_id_increment is 1, the local document's station_id is raised after it
			// has been sent, so the next write gives the next radio a new ID. For example
			// station_id 100 goes out and 101 is stored; a missing station_id counts as 1 and
			// becomes 2.
			if (sec.getValueInt("station_id_increment", 0) == 1) {
				final int id = sec.getValueInt("station_id", 1)+1;
				sec.setValue("station_id", Integer.toString(id));
				PRINT.LN("New radio ID: "+id);
			}
			sb = new StringBuilder();
			sb.append("cmd_gensetts ");
		}

		key = "roam_sets";
		documents = conf.getDocuments(key);

		if (!documents.isEmpty()) {
			Document sec = (Document) (documents.toArray())[0];
			addParameter(sb, sec, "roam_beacon_tmt");
			addParameter(sb, sec, "roam_rssi_thresd");
			addParameter(sb, sec, "roam_not_found_tmt");
			addParameter(sb, sec, "active_roaming");
			sb.append("\n");
			PRINT.P(sb.toString());
			phy_link.write(sb.toString());
			check_answer(phy_link, "cmd_gensetts");
			sb = new StringBuilder();
			sb.append("cmd_gensetts ");
		}

		key = "audio_setts";
		documents = conf.getDocuments(key);

		if (!documents.isEmpty()) {
			Document sec = (Document) (documents.toArray())[0];
			addParameter(sb, sec, "d_mic_level");
			addParameter(sb, sec, "a_mic_level");
			addParameter(sb, sec, "d_spk_level");
			addParameter(sb, sec, "a_spk_level");
			sb.append("\n");
			PRINT.P(sb.toString());
			phy_link.write(sb.toString());
			// An error answer to the audio line is logged and ignored so the write goes on,
			// whereas a failure in any other section aborts the job.
			try {
				check_answer(phy_link, "cmd_gensetts");
			} catch (final Exception ex) {
				PRINT.LN(ex.getMessage());
				ex.printStackTrace();
			}
			sb = new StringBuilder();
			sb.append("cmd_gensetts ");
		}

		// Stamps the radio with the host's local time in the HH-mm-ss/dd-MM-yyyy form. This line
		// is sent even when every section above was missing.
		DateFormat dateFormat = new SimpleDateFormat("HH-mm-ss/dd-MM-yyyy");
		Date date = new Date();
		sb.append("last_wr_time");
		sb.append("=");
		sb.append(dateFormat.format(date));

		sb.append("\n");
		PRINT.P(sb.toString());
		phy_link.write(sb.toString());
		check_answer(phy_link, "cmd_gensetts");

		key = "main_sets";
		documents = conf.getDocuments(key);

		if (!documents.isEmpty()) {
			final Document sec = (Document)(documents.toArray())[0];
			// Only the exact string true counts as a set password.
			final boolean pwd_set = sec.getValueString("radio_password_set", "false").contentEquals("true");
			final String s = sec.getValueString("radio_password", "");

			phy_link.write("password get\n");

			String answ = get_answer(phy_link);

			answ = answ.replaceAll("\\s+", "");

			// Whitespace has been stripped, so "Syntax error" compares as "Syntaxerror"; that
			// answer means the firmware has no password command, and both password steps are
			// skipped. Otherwise the first line holds the current value, and check_answer consumes
			// the status line that follows.
			if ( ! "Syntaxerror".contentEquals(answ)) {
				check_answer(phy_link, "password");

				// A password is sent only when the flag is on and the stored hash has exactly 32
				// characters. With the flag on and any other length, neither set nor clear is
				// sent, so the radio's password stays as it is.
				if (pwd_set && (s.length() == 32)) {
					// set password

					sb = new StringBuilder();
					sb.append("password set=");
					sb.append(s);
					sb.append("\n");
					// The hash is kept out of the log.
					PRINT.P("password set=***\n");
					phy_link.write(sb.toString());
					check_answer(phy_link, "password");
				} else
					if( ! pwd_set) {
						// clear password
						sb = new StringBuilder();
						sb.append("password clear");
						sb.append("\n");
						PRINT.P(sb.toString());
						phy_link.write(sb.toString());
						check_answer(phy_link, "password");
					}
			}

			// The save command goes out only when main_sets exists, and only after all
			// cmd_gensetts lines.
			final String ss = "cmd_gensetts save\n";

			PRINT.P(ss);
			phy_link.write(ss);
			check_answer(phy_link, "cmd_gensetts");
		}
	}

	/**
	 * Sends one cmd_zones line per zone: id, enc_bank (default 0), the name with spaces as
	 * underscores, then every member slot from m0 to MAX_NOF_MEMBERS-1, with -1 for empty slots.
	 * For example: "cmd_zones id=2 enc_bank=0 name=North m0=5 m1=-1 ...".
	 */
	private void writeZone(final PhyLinkProvider phy_link, final Zone sec) throws IOException {
		final StringBuilder sb = new StringBuilder();

		sb.append("cmd_zones ");
		sb.append("id");sb.append("=");
		sb.append(sec.getValue("zone_id"));sb.append(" ");
		sb.append("enc_bank");sb.append("=");
		sb.append(sec.getValueString("enc_bank", "0"));sb.append(" ");
		sb.append("name");sb.append("=");
		sb.append(sec.getValue("zone_name").replaceAll(" ", "_"));
		for (int i=0;i<Zone.MAX_NOF_MEMBERS;i++) {
			String ch_id = sec.getValue(Zone.memberKey(i));
			sb.append(" ");sb.append("m");sb.append(i);sb.append("=");
			if (null != ch_id) {
				sb.append(ch_id);}
			else {
				sb.append("-1");}}
		sb.append("\n");
		PRINT.P(sb);
		phy_link.write(sb.toString());
		this.check_answer(phy_link, "cmd_zones");
	}

	/**
	 * Removes all zones on the radio, then sends each radio_zone document after checkConsistency
	 * has run with conf. Documents that are not a Zone are skipped but still advance progress,
	 * which matches doWrite counting every radio_zone document.
	 */
	private double writeZones(final PhyLinkProvider phy_link, final DocumentsStorage conf, final ProgressListener l,
							  double progress, final double step) throws IOException, InterruptedException {
		// Returning before removeall leaves the radio's zones untouched when the job has already
		// been stopped.
		if (!is_started) {return progress;}

		final Set<Document> zones = conf.getDocuments("radio_zone");

		//Clear all zones
		String s = "cmd_zones removeall\n";
		PRINT.P(s);
		phy_link.write(s);
		Thread.sleep(300);
		this.check_answer(phy_link, "cmd_zones");

		for (final Document sec: zones) {
			if (sec instanceof Zone) {
				final Zone z_sec = (Zone)sec;
				z_sec.checkConsistency(conf);
				writeZone(phy_link, z_sec);
			}
			progress += step;
			l.new_progress(progress);
			if (!is_started) {break;}
		}

		return progress;
	}

	/**
	 * Same line layout as writeZone but without enc_bank; members are taken through getMember.
	 */
	private void writeRoamlist(final PhyLinkProvider phy_link, final Roamlist sec) throws IOException {
		final StringBuilder sb = new StringBuilder();

		sb.append("cmd_roamlists ");
		sb.append("id");sb.append("=");
		sb.append(sec.getValue("roamlist_id"));sb.append(" ");
		sb.append("name");sb.append("=");
		sb.append(sec.getValue("roamlist_name").replaceAll(" ", "_"));
		for (int i=0;i<Roamlist.MAX_NOF_MEMBERS;i++) {
			final String ch_id = sec.getMember(i);
			sb.append(" ");sb.append("m");sb.append(i);sb.append("=");
			if (null != ch_id) {
				sb.append(ch_id);}
			else {
				sb.append("-1");}}
		sb.append("\n");
		PRINT.P(sb.toString());
		phy_link.write(sb.toString());
		this.check_answer(phy_link, "cmd_roamlists");
	}

	/**
	 * Same clear-then-send pattern as writeZones, applied to roamlist documents.
	 */
	private double writeRoamlists(final PhyLinkProvider phy_link, final DocumentsStorage conf, final ProgressListener l,
								  double progress, final double step) throws IOException, InterruptedException {
		if (!is_started) {return progress;}

		final Set<Document> lists = conf.getDocuments("roamlist");

		//Clear all roam lists
		String s = "cmd_roamlists removeall\n";
		PRINT.P(s);
		phy_link.write(s);
		Thread.sleep(300);
		this.check_answer(phy_link, "cmd_roamlists");

		for (final Document sec: lists) {
			if (sec instanceof Roamlist) {
				final Roamlist l_sec = (Roamlist)sec;
				l_sec.checkConsistency(conf);
				writeRoamlist(phy_link, l_sec);
			}
			progress += step;
			l.new_progress(progress);
			if (!is_started) {break;}
		}

		return progress;
	}


	/**
	 * Same layout as writeRoamlist, sent under cmd_scanlists.
	 */
	private void writeScanlist(final PhyLinkProvider phy_link, final Scanlist sec) throws IOException {
		final StringBuilder sb = new StringBuilder();

		sb.append("cmd_scanlists ");
		sb.append("id");sb.append("=");
		sb.append(sec.getValue("scanlist_id"));sb.append(" ");
		sb.append("name");sb.append("=");
		sb.append(sec.getValue("scanlist_name").replaceAll(" ", "_"));
		for (int i=0;i<Scanlist.MAX_NOF_MEMBERS;i++) {
			final String ch_id = sec.getMember(i);
			sb.append(" ");sb.append("m");sb.append(i);sb.append("=");
			if (null != ch_id) {
				sb.append(ch_id);}
			else {
				sb.append("-1");}}
		sb.append("\n");
		PRINT.P(sb.toString());
		phy_link.write(sb.toString());
		this.check_answer(phy_link, "cmd_scanlists");
	}

	/**
	 * Same clear-then-send pattern as writeZones, applied to scanlist documents.
	 */
	private double writeScanlists(final PhyLinkProvider phy_link, final DocumentsStorage conf, final ProgressListener l,
								  double progress, final double step) throws IOException, InterruptedException {
		if (!is_started) {return progress;}

		final Set<Document> lists = conf.getDocuments("scanlist");

		//Clear all scan lists
		String s = "cmd_scanlists removeall\n";
		PRINT.P(s);
		phy_link.write(s);
		Thread.sleep(300);
		this.check_answer(phy_link, "cmd_scanlists");

		for (final Document sec: lists) {
			if (sec instanceof Scanlist) {
				final Scanlist l_sec = (Scanlist)sec;
				l_sec.checkConsistency(conf);
				writeScanlist(phy_link, l_sec);
			}
			progress += step;
			l.new_progress(progress);
			if (!is_started) {break;}
		}

		return progress;
	}

	/**
	 * A key_v containing an asterisk is sent as "keep" with only its id, so the radio keeps the
	 * key it already holds. Any other value is written in full, and the log line shows it masked.
	 */
	private void writeEncKey(final PhyLinkProvider phy_link, final Document sec) throws IOException {
		final StringBuilder sb = new StringBuilder();

		if (sec.getValue("key_v").contains("*")) {
			sb.append("cmd_enc_keys ");
			sb.append("keep ");
			sb.append("id");sb.append("=");
			sb.append(sec.getValue("key_id"));
			sb.append("\n");
			PRINT.P(sb);
			phy_link.write(sb.toString());
			this.check_answer(phy_link, "cmd_enc_keys");
		}else{
			sb.append("cmd_enc_keys ");
			sb.append("write ");
			sb.append("id");sb.append("=");
			sb.append(sec.getValue("key_id"));sb.append(" ");
			sb.append("key_v");sb.append("=");
			sb.append(sec.getValue("key_v"));
			sb.append("\n");
			// Key value is not logged
			PRINT.P("cmd_enc_keys write id=" + sec.getValue("key_id") + " key_v=***\n");
			phy_link.write(sb.toString());
			this.check_answer(phy_link, "cmd_enc_keys");
		}
	}


	/**
	 * Same keep-or-write choice as writeEncKey, addressed to one bank of extra keys.
	 */
	private void writeAdditionalEncKey(final PhyLinkProvider phy_link, final Document document, final int bank) throws IOException {
		final StringBuilder sb = new StringBuilder();

		if (document.getValue("key_v").contains("*")) {
			sb.append("cmd_extra_enc_keys ");
			sb.append("keep ");
			sb.append("bank");sb.append("=");
			sb.append(bank);sb.append(" ");
			sb.append("id");sb.append("=");
			sb.append(document.getValue("key_id"));
			sb.append("\n");
			PRINT.P(sb);
			phy_link.write(sb.toString());
			this.check_answer(phy_link, "cmd_extra_enc_keys");
		}else{
			sb.append("cmd_extra_enc_keys ");
			sb.append("write ");
			sb.append("bank");sb.append("=");
			sb.append(bank);sb.append(" ");
			sb.append("id");sb.append("=");
			sb.append(document.getValue("key_id"));sb.append(" ");
			sb.append("key_v");sb.append("=");
			sb.append(document.getValue("key_v"));
			sb.append("\n");
			// Key value is not logged
			PRINT.P("cmd_extra_enc_keys write bank=" + bank + " id=" + document.getValue("key_id") + " key_v=***\n");
			phy_link.write(sb.toString());
			this.check_answer(phy_link, "cmd_extra_enc_keys");
		}
	}

	/**
	 * For basic keys: when documents exist, w_init opens a key session, each key is sent, and
	 * flush commits them; when none exist, removeall is sent and then flushed. An answer naming
	 * the command must say Ok, "Syntax error" throws FeatureNotSupportedException, and any other
	 * line is accepted without further reads. Extra keys are then written bank by bank, but only
	 * when at least one additional key exists.
	 */
	private double writeEncKeys(final PhyLinkProvider phy_link, final DocumentsStorage conf, final ProgressListener l,
								double progress, final double step) throws IOException {
		String answ;
		if (!is_started) {return progress;}

		final Set<Document> keys = conf.getDocuments("enc_key");

		if (!keys.isEmpty()) {
			phy_link.write("cmd_enc_keys w_init\n");

			answ = get_answer(phy_link);
			if (answ.contains("cmd_enc_keys")) {
				if (!answ.contains("Ok"))
					throw new IOException("err_code.102");
			}else
				if(answ.contains("Syntax error"))
					throw new FeatureNotSupportedException("err_code.1007");

			// Basic encryption level
			for (final Document sec : keys) {
				writeEncKey(phy_link, sec);
				progress += step;
				l.new_progress(progress);
				if (!is_started) {break;}
			}
			phy_link.write("cmd_enc_keys flush\n");
			this.check_answer(phy_link, "cmd_enc_keys");
		}else{
			//Clear all enc keys
			phy_link.write("cmd_enc_keys removeall\n");

			answ = get_answer(phy_link);
			if (answ.contains("cmd_enc_keys")) {
				if (!answ.contains("Ok"))
					throw new IOException("err_code.102");
				phy_link.write("cmd_enc_keys flush\n");
				this.check_answer(phy_link, "cmd_enc_keys");
			}else
			if(answ.contains("Syntax error"))
				throw new FeatureNotSupportedException("err_code.1007");
		}

		Set<Document> additional_keys = conf.getDocuments("additional_enc_key");
		// Additional extended keys
		if (!additional_keys.isEmpty()) {
			// Banks run from 1 to MAX_NOF_BANKS-1, so bank 0 is never addressed here. A bank with
			// keys is opened, written and flushed, while a bank with no matching document is
			// cleared with removeall.
			for(int bank=1; bank<AdditionalEncryptionKey.MAX_NOF_BANKS; bank++){
				ArrayList<Document> keysInBank = new ArrayList<>();
				// Collect keys of this bank; empty banks are cleared
				for(Document document: additional_keys) {
					if (document.getValueInt("bank", -1) == bank) {
						keysInBank.add(document);
					}
				}
				if (!keysInBank.isEmpty()) {
					phy_link.write("cmd_extra_enc_keys w_init bank=" + bank + "\n");
					this.check_answer(phy_link, "cmd_extra_enc_keys");

					for (final Document document : keysInBank) {
						if (document.getValueInt("bank", -1) == bank) {
							writeAdditionalEncKey(phy_link, document, bank);
							progress += step;
							l.new_progress(progress);
						}
						// Stopping ends this bank's key loop, but the flush for the bank is still
						// sent before the outer check ends the loop over banks.
						if (!is_started) {break;}
					}
					phy_link.write("cmd_extra_enc_keys flush bank=" + bank + "\n");
					this.check_answer(phy_link, "cmd_extra_enc_keys");
				} else {
					phy_link.write("cmd_extra_enc_keys removeall bank=" + bank + "\n");
					this.check_answer(phy_link, "cmd_extra_enc_keys");
				}
				if (!is_started) {break;}
			}
		}
		return progress;
	}

	/**
	 * Sends one "cmd_conts add" line with the id, the name and cont_type as ind. The
	 * acknowledgement is matched on "conts", which the cmd_conts echo contains.
	 */
	private void writeContact(final PhyLinkProvider phy_link, final Document sec) throws IOException {
		final StringBuilder sb = new StringBuilder();

		sb.append("cmd_conts add ");
		sb.append("id");sb.append("=");
		sb.append(sec.getValue("cont_id"));sb.append(" ");
		sb.append("name");sb.append("=");
		sb.append(sec.getValue("cont_name").replaceAll(" ", "_"));sb.append(" ");
		sb.append("ind");sb.append("=");
		sb.append(sec.getValue("cont_type"));
		sb.append("\n");
		PRINT.P(sb.toString());
		phy_link.write(sb.toString());
		this.check_answer(phy_link, "conts");
	}

	/**
	 * Clears the contacts, adds each cont_setts document, then sends flush; flush is sent even
	 * when a stop request has broken the loop.
	 */
	private double writeContacts(final PhyLinkProvider phy_link, final DocumentsStorage conf, final ProgressListener l,
								 double progress, final double step) throws IOException {
		if (!is_started) {return progress;}

		final Set<Document> conts = conf.getDocuments("cont_setts");
		String s = "cmd_conts removeall\n";

		PRINT.P(s);
		phy_link.write(s);
		this.check_answer(phy_link, "conts");

		for (final Document sec: conts) {
			writeContact(phy_link, sec);
			progress += step;
			l.new_progress(progress);
			if (!is_started) {break;}
		}

		s = "cmd_conts flush\n";
		PRINT.P(s);
		phy_link.write(s);
		this.check_answer(phy_link, "conts");
		return progress;
	}

	/**
	 * Sends the list's id and name first, then one add line per member. Members are stored with a
	 * prefix: "G12" becomes grp=12 and "I7" becomes ind=7, while empty, -1 and unprefixed members
	 * are skipped. G is checked first, and every occurrence of the letter is removed from the
	 * value.
	 */
	private void writeRxlist(final PhyLinkProvider phy_link, final Document sec) throws IOException {

		final String lid = sec.getValue("list_id");
		StringBuilder n_sb;

		//Set name and ID of voice call list
		n_sb= new StringBuilder();
		n_sb.append("cmd_rxlist ");
		n_sb.append("lid");n_sb.append("=");
		n_sb.append(lid);n_sb.append(" ");
		n_sb.append("name");n_sb.append("=");
		n_sb.append((sec.getValue("list_name")).replaceAll(" ", "_"));
		n_sb.append("\n");
		PRINT.P(n_sb.toString());
		phy_link.write(n_sb.toString());
		this.check_answer(phy_link, "rxlist");


		for (int m=0;m<RxList.MAX_NOF_MEMBERS;m++) {
			final StringBuilder sb = new StringBuilder();

			final String member = sec.getValue(RxList.memberKey(m));
			if ((member == null) || member.isEmpty() || member.contentEquals("-1"))
				continue;

			sb.append("cmd_rxlist ");

			sb.append("add ");
			sb.append("lid");sb.append("=");
			sb.append(lid);sb.append(" ");

			if (member.contains("G")) {
				sb.append("grp");sb.append("=");
				sb.append(member.replaceAll("G",""));
			} else
				if (member.contains("I")) {
					sb.append("ind");sb.append("=");
					sb.append(member.replaceAll("I",""));
				} else continue;

			sb.append("\n");
			PRINT.P(sb.toString());
			phy_link.write(sb.toString());
			this.check_answer(phy_link, "rxlist");
		}
	}

	/**
	 * Clears all receive lists, sends each rx_list document, then flushes. Progress advances once
	 * per list, whatever its number of members.
	 */
	private double writeRxlists(final PhyLinkProvider phy_link, final DocumentsStorage conf, final ProgressListener l,
								double progress, final double step) throws IOException, InterruptedException {
		if (!is_started) {return progress;}

		final Set<Document> rxlists = conf.getDocuments("rx_list");
		String s = "cmd_rxlist removeall\n";
		PRINT.P(s);
		phy_link.write(s);
		Thread.sleep(300);
		this.check_answer(phy_link, "rxlist");

		for (final Document sec: rxlists) {
			writeRxlist(phy_link, sec);
			progress += step;
			l.new_progress(progress);
			if (!is_started) {break;}
		}

		s = "cmd_rxlist flush\n";
		PRINT.P(s);
		phy_link.write(s);
		this.check_answer(phy_link, "rxlist");

		return progress;
	}

	/**
	 * Runs a full or keys-only write on the worker thread. step is 1 divided by the number of work
	 * units: every channel slot, each zone, contact, rx list, roam list and scan list document
	 * plus 2, then every basic and additional key. Keys-only counts the keys alone, so 3 basic
	 * keys and 1 additional key give a step of 0.25. Any IO, interruption or port error stops the
	 * sequence, is reported through set_msg, and leaves last_result at -1.
	 */
	private void doWrite(final PhyLinkProvider phy_link, final DocumentsStorage conf, ProgressListener l, final boolean only_keys) {
		final Set<Document> zones = conf.getDocuments("radio_zone");
		final Set<Document> roamlists = conf.getDocuments("roamlist");
		final Set<Document> scanlists = conf.getDocuments("scanlist");
		final Set<Document> conts = conf.getDocuments("cont_setts");
		final Set<Document> rxlists = conf.getDocuments("rx_list");
		final Set<Document> enc_keys = conf.getDocuments("enc_key");
		final Set<Document> additional_enc_keys = conf.getDocuments("additional_enc_key");

		final int  nof_channs = Channel.MAX_NOF_CHANNELS, nof_zones = zones.size(),
		nof_roamlists = roamlists.size(), nof_scanlists = scanlists.size(),
		nof_conts = conts.size(), nof_rxlists = rxlists.size();

		final int nof_enc_keys = (enc_keys.size() + additional_enc_keys.size());
		final double step = 1f/(((only_keys ? 0 : nof_channs + nof_zones + nof_conts + nof_rxlists + nof_roamlists + nof_scanlists + 2) + nof_enc_keys));
		double progress = 0f;
		// The null listener is replaced so the calls below need no checks.
		if (null == l) {l = DUMMY_PL;}

		// try-with-resources closes the link on every exit path, exceptions included.
		try (PhyLinkProvider provider = phy_link) {
			// The port name comes from the app preferences and defaults to COM0.
			phy_link.open(App.get("com_port_name","COM0"));

			l.new_progress(progress);

			// Authorization and the version check must pass before checkRadioBand and before any
			// write.
			if( ! syncExchange(phy_link)) {
				throw new IOException("err_code.103");
			}

			checkRadioBand(phy_link);

			if( ! only_keys) {
				progress = writeChannels(phy_link, conf, l, progress, step);
				// cmd_flush is sent after each section without reading an answer.
				phy_link.write("cmd_flush\n");

				progress = writeZones(phy_link, conf, l, progress, step);
				phy_link.write("cmd_flush\n");

				progress = writeRoamlists(phy_link, conf, l, progress, step);
				phy_link.write("cmd_flush\n");

				progress = writeScanlists(phy_link, conf, l, progress, step);
				phy_link.write("cmd_flush\n");

				Thread.sleep(300);

				progress = writeContacts(phy_link, conf, l, progress, step);
				phy_link.write("cmd_flush\n");
				Thread.sleep(300);
			}

			// Keys are written in both modes; in a full write they come between contacts and rx
			// lists.
			progress = writeEncKeys(phy_link, conf, l, progress, step);
			phy_link.write("cmd_flush\n");
			Thread.sleep(300);

			if( ! only_keys) {
				progress = writeRxlists(phy_link, conf, l, progress, step);
				// writeMainSettings does not advance progress.
				writeMainSettings(phy_link, conf);
			}

			// One answer line to the reboot is awaited for up to 4000 ms and its content is not
			// checked, but a timeout still fails the job.
			phy_link.write("cmd_reboot\n");
			get_answer(phy_link, 4000);
			progress += step;
			l.new_progress(progress);

			// Reached only when every step above succeeded.
			last_result = 0;

		} catch (IOException | InterruptedException | SerialPortInvalidPortException e) {
			e.printStackTrace();
			l.set_msg(e.getMessage());
		}

		// The 3 s pause runs after success and failure alike, before COMPLETED is reported and
		// is_started is cleared.
		try {Thread.sleep(3000);} catch (final InterruptedException e) {e.printStackTrace();}

		l.new_progress(ProgressListener.COMPLETED);

		is_started = false;
	}

	/**
	 * Parses a whitespace-free answer made of comma-separated key:value pairs. Pairs without
	 * exactly one colon are dropped, and a repeated key keeps its last value; for example
	 * "ch:1,name:A,x" gives {ch=1, name=A}.
	 */
	private Map<String, String> answ2Map(final String answ) {
		final String[] key_value = answ.split(",");
		final Map<String,String> map = new HashMap<>();

		if (key_value.length == 0) return map;

		for (final String item : key_value) {
			final String[] kv = item.split(":");
			if (kv.length != 2) continue;
			map.put(kv[0],kv[1]);
		}

		return map;
	}

	/**
	 * Copies a value under the same key only when the answer contains it, so fields missing from
	 * the answer keep whatever the section already held.
	 */
	private void pTransfer(final String key, final Map<String, String> from, final Document to) {
		final String v = from.get(key);
		if (null != v) to.setValue(key, v);
	}

	/**
	 * Looks up the short field name in dicti, reads the value stored under it in the answer, and
	 * stores that value under the long configuration key; for example rxf:446000000 becomes
	 * rx_freq. A key that has no short name is set to 0.
	 */
	private void pShortTransfer(final String key, final Map<String, String> from, final Document to) {
		final String shortKey = dicti.get(key);
		if (shortKey == null) {
			to.setValue(key, "0");
			return;
		}
		final String v = from.get(shortKey);
		if (null != v) {
			to.setValue(key, v);
		}
	}

	/**
	 * Reads all general settings from one answer line and splits its fields into main, buttons,
	 * digital, audio, radio_info and roaming documents, saving each into conf. It then consumes
	 * the gensetts status line and checks that model_id names the band of the radio descriptor.
	 */
	private void readMainSettings(final PhyLinkProvider phy_link, final DocumentsStorage conf) throws IOException {
		phy_link.write("cmd_gensetts read\n");
		String answ= get_answer(phy_link);
		answ= answ.replaceAll("\\s+", "");

		final Map<String,String> map = answ2Map(answ);

		Document cs;

		cs = ConfigurationUtils.newMainSettingsConfigurationSection(conf);
		pTransfer("station_name", map, cs);
		pTransfer("start_sound", map, cs);
		pTransfer("call_end_sound", map, cs);
		pTransfer("chan_alert", map, cs);
		pTransfer("silence_mode", map, cs);
		pTransfer("batt_save", map, cs);
		pTransfer("startup_pin_set", map, cs);
		pTransfer("startup_pin_d1", map, cs);
		pTransfer("startup_pin_d2", map, cs);
		pTransfer("startup_pin_d3", map, cs);

		//-------------------------------------------------------------------

		conf.clear();
		// The storage is cleared after the main section is built and before anything is saved, so
		// afterwards it holds only the sections created from here on.
		conf.saveDocument(cs);

		Set<Document> cfs = conf.getDocuments("btns_sets");
		// An existing buttons section is reused and updated in place instead of adding a second
		// one.
		if (!cfs.isEmpty()) {
			System.err.println("Button section already in config!");
			cs = (Document)(cfs.toArray())[0];
		}else {
			cs = ConfigurationUtils.newButtonsSettingsConfigurationSection(conf);
		}

		pTransfer("btn1_long", map, cs);
		pTransfer("btn1_short", map, cs);
		pTransfer("btn2_long", map, cs);
		pTransfer("btn2_short", map, cs);

		pTransfer("long_press_duration", map, cs);
		pTransfer("mic_vox_threshold", map, cs);
		pTransfer("ptt_btn_settings", map, cs);

		pTransfer("calltone_duration", map, cs);
		pTransfer("calltone_level", map, cs);

		conf.saveDocument(cs);

		//-------------------------------------------------------------------


		cs = ConfigurationUtils.newDigitalSettingsConfigurationSection(conf);

		pTransfer("bs_act_timeout", map, cs);
		pTransfer("grp_call_tmt", map, cs);
		pTransfer("ind_call_tmt", map, cs);
		pTransfer("station_id", map, cs);
		pTransfer("vocoder", map, cs);
		pTransfer("bcast_dec", map, cs);
		pTransfer("c_alert_dec", map, cs);
		pTransfer("r_check_dec", map, cs);
		pTransfer("radio_mon_dec", map, cs);
		pTransfer("dmr_data_on", map, cs);

		conf.saveDocument(cs);

		//-------------------------------------------------------------------

		cs = ConfigurationUtils.newAudioSettingsConfigurationSection(conf);

		pTransfer("a_spk_level", map, cs);
		pTransfer("a_mic_level", map, cs);
		pTransfer("d_spk_level", map, cs);
		pTransfer("d_mic_level", map, cs);

		conf.saveDocument(cs);

		//-------------------------------------------------------------------

		cfs = conf.getDocuments("radio_info");
		// radio_info is built as a plain DocumentHashMap with its type set, unless an existing one
		// can be reused.
		if (!cfs.isEmpty()) {
			System.err.println("Radio INFO section already in config!");
			cs = (Document)(cfs.toArray())[0];
		} else {
			cs = new DocumentHashMap();
			cs.setType("radio_info");
		}

		pTransfer("last_wr_time", map, cs);
		pTransfer("model_id", map, cs);
		pTransfer("fw_ver", map, cs);
		pTransfer("uhwid", map, cs);
		pTransfer("hardware_id", map, cs);

		conf.saveDocument(cs);

		//-------------------------------------------------------------------

		cs = ConfigurationUtils.newRoamingSettingsConfigurationSection(conf);

		pTransfer("roam_beacon_tmt", map, cs);
		pTransfer("roam_rssi_thresd", map, cs);
		pTransfer("roam_not_found_tmt", map, cs);
		pTransfer("active_roaming", map, cs);

		conf.saveDocument(cs);

		//--------------------------------------------------------------------

		check_answer(phy_link, "gensetts");

		// model_id must be present, and a band mismatch aborts with err_code.1004. A descriptor
		// upper limit of 174000000 means VHF and any other value means UHF, so a model_id
		// containing only UHF fails on a radio whose descriptor ends at 174000000.
		String mod_id = map.get("model_id");

		if (null == mod_id)
			throw new IOException("err_code.102");

		String band_id = "UHF";

		if (Radio.getDescriptor().getFreqHigh() == 174000000)
			band_id = "VHF";

		if (!mod_id.contains(band_id))
			throw new IOException("err_code.1004");
	}

	/**
	 * Asks for the password hash; "Syntax error" means the command does not exist, and nothing
	 * changes. A 32-character answer or an empty one sets radio_password_set to true or false on
	 * the main section and then consumes the status line. Any other answer leaves the flag alone,
	 * and no status line is read.
	 */
	private void readPassword(final PhyLinkProvider phy_link, final DocumentsStorage conf) throws IOException {

		phy_link.write("password get\n");
		String answ = get_answer(phy_link);
		answ = answ.replaceAll("\\s+", "");

		if ("Syntaxerror".contentEquals(answ))
			return; // no password command -> exit

		if (answ.length() == 32 || answ.isEmpty()) {

			final Set<Document> sections = conf.getDocuments("main_sets");
			if(!sections.isEmpty()) {
				final Document sec = (Document)(sections.toArray())[0];
				sec.setValue("radio_password_set", answ.isEmpty() ? "false" : "true");
			}
			check_answer(phy_link, "password");
		}
	}


	/**
	 * Reads channel lines until one contains chans, which is the status line and must also hold
	 * Ok. Each data line with a ch field becomes a chan_setts Channel whose fields are copied
	 * through dicti's short names; lines without ch are skipped. A stop request returns at once
	 * and skips the status check.
	 */
	private double readChannels(final PhyLinkProvider phy_link, final DocumentsStorage conf,
								double progress, final double prog_step, final ProgressListener l) throws IOException {
		phy_link.write("cmd_chans read\n");

		String answ;
		while (true) {
			answ= get_answer(phy_link);
			if (answ.contains("chans")) break;
			PRINT.LN(answ);
			answ= answ.replaceAll("\\s+", "");

			final Map<String,String> map = answ2Map(answ);
			if (map.isEmpty() || ! map.containsKey("ch")) continue;

			final Set<String> keys = dicti.keySet();
			final Channel cs = new Channel();
			cs.setType("chan_setts");

			for (final String key : keys) {pShortTransfer(key, map, cs);}

			conf.saveDocument(cs);
			progress += prog_step;
			l.new_progress(progress);
			if (!is_started) return progress;
		}

		if (!answ.contains("Ok"))
			throw new IOException("err_code.102");

		return progress;
	}


	/**
	 * Same loop for zones, ending on the line that contains zones. Members missing from the answer
	 * are stored as -1 so every member key is set. A stop request returns after the current zone
	 * is saved but before its progress is reported.
	 */
	private double readZones(final PhyLinkProvider phy_link, final DocumentsStorage conf,
							 double progress, final double prog_step, final ProgressListener l) throws IOException {
		phy_link.write("cmd_zones read\n");

		String answ;
		while (true) {
			answ = get_answer(phy_link);
			if (answ.contains("zones")) break;
			answ = answ.replaceAll("\\s+", "");

			final Map<String, String> map = answ2Map(answ);
			if (map.isEmpty()) continue;

			final Document cs = new Zone();
			cs.setType("radio_zone");

			String v;
			v = map.get("name");
			if (null != v) {
				cs.setValue("zone_name", v);}
			v = map.get("id");
			if (null != v) {
				cs.setValue("zone_id", v);}
			v = map.get("enc_bank");
			if (null != v) {
				cs.setValue("enc_bank", v);}

			for (int i = 0; i< Zone.MAX_NOF_MEMBERS; i++) {
				v = map.get(new StringBuilder().append("m").append(i).toString());
				cs.setValue(Zone.memberKey(i), Objects.requireNonNullElse(v, "-1"));
			}

			conf.saveDocument(cs);
			progress += prog_step;
			if (!is_started) return progress;
			l.new_progress(progress);
		}

		if (!answ.contains("Ok"))
			throw new IOException("err_code.102");
		return progress;
	}


	/**
	 * Same as readZones but for roam lists, with a 10000 ms timeout per line.
	 */
	private double readRoamlists(final PhyLinkProvider phy_link, final DocumentsStorage conf,
								 double progress, final double prog_step, final ProgressListener l) throws IOException {
		phy_link.write("cmd_roamlists read\n");

		String answ;
		while (true) {
			answ= get_answer(phy_link, 10000);
			if (answ.contains("roamlists")) break;
			answ = answ.replaceAll("\\s+", "");

			final Map<String, String> map = answ2Map(answ);
			if (map.isEmpty()) continue;

			final Document cs = new Roamlist();
			cs.setType("roamlist");

			String v;
			v = map.get("name");
			if (null != v) {
				cs.setValue("roamlist_name", v);}
			v = map.get("id");
			if (null != v) {
				cs.setValue("roamlist_id", v);}

			for (int i = 0; i< Roamlist.MAX_NOF_MEMBERS; i++) {
				v = map.get(new StringBuilder().append("m").append(i).toString());
				cs.setValue(Roamlist.memberKey(i), Objects.requireNonNullElse(v, "-1"));
			}

			conf.saveDocument(cs);
			progress += prog_step;
			if (!is_started) return progress;
			l.new_progress(progress);
		}

		if (!answ.contains("Ok"))
			throw new IOException("err_code.102");
		return progress;
	}

	/**
	 * Same as readZones but for scan lists, with a 10000 ms timeout per line.
	 */
	private double readScanlists(final PhyLinkProvider phy_link, final DocumentsStorage conf,
								 double progress, final double prog_step, final ProgressListener l) throws IOException {
		phy_link.write("cmd_scanlists read\n");

		String answ;
		while (true) {
			answ= get_answer(phy_link, 10000);
			if (answ.contains("scanlists")) break;
			answ = answ.replaceAll("\\s+", "");

			final Map<String, String> map = answ2Map(answ);
			if (map.isEmpty()) continue;

			final Document cs = new Scanlist();
			cs.setType("scanlist");

			String v;
			v = map.get("name");
			if (null != v) {
				cs.setValue("scanlist_name", v);}
			v = map.get("id");
			if (null != v) {
				cs.setValue("scanlist_id", v);}

			for (int i = 0; i< Scanlist.MAX_NOF_MEMBERS; i++) {
				v = map.get(new StringBuilder().append("m").append(i).toString());
				cs.setValue(Scanlist.memberKey(i), Objects.requireNonNullElse(v, "-1"));
			}

			conf.saveDocument(cs);
			progress += prog_step;
			if (!is_started) return progress;
			l.new_progress(progress);

		}

		if (!answ.contains("Ok"))
			throw new IOException("err_code.102");
		return progress;
	}

	/**
	 * Reads basic keys until a line containing cmd_enc_keys, which must say Ok; "Syntax error"
	 * throws FeatureNotSupportedException, which doRead absorbs. Every key line must carry key_v
	 * or the read fails with err_code.102. key_len stores the character length of the received
	 * value, so a 64-character key_v gives a key_len of 64.
	 */
	private double readEncKeys(final PhyLinkProvider phy_link, final DocumentsStorage conf, double progress, final double prog_step, final ProgressListener l) throws IOException {
		phy_link.write("cmd_enc_keys read\n");

		String answ;
		while (true) {
			answ = get_answer(phy_link);
			if (answ.contains("cmd_enc_keys")) {
				if (!answ.contains("Ok"))
					throw new IOException("err_code.102");
				break;
			} else
				if (answ.contains("Syntax error"))
					throw new FeatureNotSupportedException("err_code.1007");

			answ = answ.replaceAll("\\s+", "");

			final Map<String, String> map = answ2Map(answ);
			if (map.isEmpty())
				continue;

			final Document cs = new EncryptionKey();
			cs.setType("enc_key");

			String v;
			v = map.get("id");
			if (null != v) {
				cs.setValue("key_id", v);}

			v = map.get("key_v");
			if (null != v) {
				cs.setValue("key_v", v);}
			else
				throw new IOException("err_code.102");
			cs.setValue("key_len", ""+v.length());

			conf.saveDocument(cs);

			progress += prog_step;
			if (!is_started) return progress;
			l.new_progress(progress);
		}

		return progress;
	}

	/**
	 * Repeats the key read for each extra bank from 1 to MAX_NOF_BANKS-1 and tags each document
	 * with its bank number. A "Syntax error" on any bank throws, and the later banks are not read.
	 */
	private double readExtraEncKeys(final PhyLinkProvider phy_link, final DocumentsStorage conf, double progress, final double prog_step, final ProgressListener l) throws IOException {

		for (int bank = 1; bank < AdditionalEncryptionKey.MAX_NOF_BANKS; bank++) {
			phy_link.write("cmd_extra_enc_keys read bank=" + bank + "\n");

			String answ;
			while (true) {
				answ = get_answer(phy_link);
				if (answ.contains("cmd_extra_enc_keys")) {
					if (!answ.contains("Ok"))
						throw new IOException("err_code.102");
					break;
				} else if (answ.contains("Syntax error"))
					throw new FeatureNotSupportedException("err_code.1007");

				answ = answ.replaceAll("\\s+", "");

				final Map<String, String> map = answ2Map(answ);
				if (map.isEmpty())
					continue;

				final Document document = new AdditionalEncryptionKey();
				document.setType("additional_enc_key");
				document.setValue("bank", bank);

				String v;
				v = map.get("id");
				if (null != v) {
					document.setValue("key_id", v);
				}

				v = map.get("key_v");
				if (null != v) {
					document.setValue("key_v", v);
				} else {
					throw new IOException("err_code.102");
				}
				document.setValue("key_len", "" + v.length());

				conf.saveDocument(document);

				progress += prog_step;
				if (!is_started) return progress;
				l.new_progress(progress);
			}
		}

		return progress;
	}



	/**
	 * Reads contacts until a line containing conts; the fields name, id and ind map to cont_name,
	 * cont_id and cont_type.
	 */
	private double readContacts(final PhyLinkProvider phy_link, final DocumentsStorage conf, double progress, final double prog_step, final ProgressListener l) throws IOException {
		phy_link.write("cmd_conts read\n");

		String answ;
		while (true) {
			answ= get_answer(phy_link);
			if (answ.contains("conts")) break;
			answ= answ.replaceAll("\\s+", "");

			final Map<String,String> map = answ2Map(answ);
			if (map.isEmpty()) continue;

			final Document cs = new Contact();
			cs.setType("cont_setts");

			String v;
			v = map.get("name");
			if (null != v) {cs.setValue("cont_name", v);}
			v = map.get("id");
			if (null != v) {cs.setValue("cont_id", v);}
			v = map.get("ind");
			if (null != v) {cs.setValue("cont_type", v);}

			conf.saveDocument(cs);
			progress += prog_step;
			if (!is_started) return progress;
			l.new_progress(progress);
		}

		if (!answ.contains("Ok"))
			throw new IOException("err_code.102");
		return progress;
	}

	/**
	 * Returns true when a contact read earlier has cont_type 0 and a cont_id equal to grp_id;
	 * otherwise it logs and returns false.
	 */
	private boolean checkGRPContact(final DocumentsStorage conf, final String grp_id) {
		final Set<Document> contacts = conf.getDocuments("cont_setts");

		for (final Document cs : contacts) {
			final String id = cs.getValue("cont_id");
			final String type = cs.getValue("cont_type");

			if ("0".contentEquals(type) && id != null && id.contentEquals(grp_id)) {
				return true;
			}
		}

		PRINT.LN("Can't to verify GRP_ID "+grp_id+" in list.");
		return false;
	}

	/**
	 * Same check as checkGRPContact, but for cont_type 1 and su_id.
	 */
	private boolean checkINDContact(final DocumentsStorage conf, final String su_id) {
		final Set<Document> contacts = conf.getDocuments("cont_setts");

		for (final Document cs : contacts) {
			final String id = cs.getValue("cont_id");
			final String type = cs.getValue("cont_type");

			if ("1".contentEquals(type) && id != null && id.contentEquals(su_id)) {
				return true;
			}
		}

		PRINT.LN("Can't to verify SU_ID "+su_id+" in list.");
		return false;
	}

	private double readRxlists(final PhyLinkProvider phy_link, final DocumentsStorage conf, double progress, final double prog_step, final ProgressListener l) throws IOException {
		boolean empty;

		phy_link.write("cmd_rxlist read\n");

		String answ;
		while (true) {
			empty = true;
			int m_id = 0;

			answ= get_answer(phy_link);
			if (answ.contains("rxlist")) break;
			answ= answ.replaceAll("\\s+", "");

			final String[] params = answ.split(",");
			if (params.length == 0) continue;

			final Document cs = new RxList();
			cs.setType("rx_list");
			for (final String p : params) {
				final String[] kv = p.split(":");
				if (kv.length != 2) continue;
				empty= false;
				if (kv[0].contentEquals("name")) cs.setValue("list_name", kv[1]); else
				if (kv[0].contentEquals("lid")) cs.setValue("list_id", kv[1]); else
				if (kv[0].contentEquals("ind")) {
					// continue moves on to the next field, so a rejected member takes no slot.
					if(!checkINDContact(conf, kv[1]))
						continue;
					cs.setValue(RxList.memberKey(m_id++), "I"+kv[1]);
					if (m_id == RxList.MAX_NOF_MEMBERS){break;}
				} else
				if (kv[0].contentEquals("grp")) {
					if(!checkGRPContact(conf, kv[1]))
						continue;
					cs.setValue(RxList.memberKey(m_id++), "G"+kv[1]);
					if (m_id == RxList.MAX_NOF_MEMBERS){break;}
				}
			}
			if(empty)
				continue;
			conf.saveDocument(cs);
			progress += prog_step;
			if (!is_started) return progress;
			l.new_progress(progress);
		}

		if (!answ.contains("Ok"))
			throw new IOException("err_code.102");
		return progress;
	}

	/**
	 * Asks the radio how many items a read will return and turns the count into a progress step of
	 * 1/(count*1.5); for example 200 items give about 0.00333. The default of 0.25 is kept when
	 * the value is unparsable or not positive, or when the status line arrives before any value
	 * line.
	 */
	private double getReadStep(final PhyLinkProvider phy_link, final ProgressListener l) throws IOException, InterruptedException {
		int retry = 10;
		double prog = 0;
		double ret = 0.25;

		phy_link.write("cmd_readlen\n");

		while (0 != retry) {
			String answ = phy_link.read();

			// A stop request returns a step of 1.
			if ( ! is_started) {return 1f;}

			// Up to ten timed-out reads are allowed, one second apart, and each one moves the
			// progress bar by 0.1 so the wait is visible.
			if (null == answ) {
				PRINT.LN("cmd_readlen no answer...");
				Thread.sleep(1000);
				prog += 0.1;
				l.new_progress(prog);
				retry--;
				continue;}

			// A status line containing readlen ends the wait and must also hold Ok.
			if (answ.contains("readlen")) {
				if (!answ.contains("Ok")){
					throw new IOException("err_code.102");
				}
				break;}

			answ = answ.replaceAll("\\s+", "");
			final String[] kv = answ.split(":");

			// Lines that are not a single key:value pair are ignored and do not use up a retry.
			if (kv.length != 2) continue;

			try {
				final int readlen = Integer.parseInt(kv[1]);
				if(readlen > 0) {
					ret = 1f/(readlen*1.5f);
				}
			} catch (final NumberFormatException ex) {
				PRINT.LN(ex.getMessage());
			}

			break;
		}

		return ret;
	}

	/**
	 * Runs a full read on the worker thread: authorize, get the step, clear conf, then read
	 * settings, password, channels, zones, roam lists, scan lists, contacts, keys and rx lists in
	 * that order. Checking is_started between sections and throwing err_code.000 keeps last_result
	 * at -1 for a stopped read, while conf keeps what has been read so far. Key support is
	 * optional: a FeatureNotSupportedException from either key read is logged and the read goes
	 * on.
	 */
	private void doRead(final PhyLinkProvider phy_link, final DocumentsStorage conf, ProgressListener l) {
		double progress = 0.0;

		if (l == null) { l = DUMMY_PL; }

		try (PhyLinkProvider provider = phy_link) {
			phy_link.open(App.get("com_port_name","COM0"));

			if( ! syncExchange(phy_link)) {
				throw new IOException("err_code.103");
			}

			final double step = getReadStep(phy_link, l);

			// conf is cleared only after authorization and the readlen exchange succeed, so a
			// failed connection leaves the previous configuration in place.
			conf.clear();

			l.new_progress(progress);
			Thread.sleep(100);

			readMainSettings(phy_link, conf);

			// Must follow readMainSettings, because the flag is stored on the main_sets section
			// created there.
			readPassword(phy_link, conf);

			progress += step;
			l.new_progress(progress);

			progress = readChannels(phy_link, conf, progress, step, l);

			if (!is_started) {throw new IOException("err_code.000");}

			progress = readZones(phy_link, conf, progress, step, l);

			if (!is_started) {throw new IOException("err_code.000");}

			progress = readRoamlists(phy_link, conf, progress, step, l);

			if (!is_started) {throw new IOException("err_code.000");}

			progress = readScanlists(phy_link, conf, progress, step, l);

			if (!is_started) {throw new IOException("err_code.000");}

			progress = readContacts(phy_link, conf, progress, step, l);

			try {
				progress = readEncKeys(phy_link, conf, progress, step, l);
				progress = readExtraEncKeys(phy_link, conf, progress, step, l);
			}catch (FeatureNotSupportedException fnse){
				PRINT.LN(fnse.fillInStackTrace());
			}

			if (!is_started) {throw new IOException("err_code.000");}

			// Rx lists come after contacts because their members are filtered against the contacts
			// just read.
			progress = readRxlists(phy_link, conf, progress, step, l);

			if (!is_started) {throw new IOException("err_code.000");}
			last_result = 0;

		} catch (SerialPortInvalidPortException | IOException | InterruptedException e) {
			e.printStackTrace();
			l.set_msg(e.getMessage());
		}

		l.new_progress(ProgressListener.COMPLETED);
		is_started = false;
	}

	/**
	 * 0 after the last job finished normally and -1 otherwise, including while a job is still
	 * running.
	 */
	@Override public int getLastResult() {return last_result;}

	/**
	 * Ignored while a job is running. is_started is set on the caller's thread before queueing, so
	 * a second call made right away is refused. The worker resets last_result and runs a full
	 * write.
	 */
	@Override public void start_write(final PhyLinkProvider phy_link, final DocumentsStorage conf, final ProgressListener l) {
		if (is_started) {return;}

		is_started = true;
		service.execute(() -> {
            // Reset result code
            last_result = -1;
            doWrite(phy_link, conf, l, false);
            is_started = false;
        });
	}

	/**
	 * Same as start_write, but only encryption keys are written.
	 */
	@Override public void start_write_keys(final PhyLinkProvider phy_link, final DocumentsStorage conf, final ProgressListener l) {
		if (is_started) {return;}

		is_started = true;
		service.execute(() -> {
            // Reset result code
            last_result = -1;
            doWrite(phy_link, conf, l, true);
            is_started = false;
        });
	}

	/**
	 * Queues a full read into conf, which is cleared once the session is authorized.
	 */
	@Override public void start_read(final PhyLinkProvider phy_link, final DocumentsStorage conf, final ProgressListener l) {
		if (is_started) {return;}

		is_started = true;
		service.execute(() -> {
            // Reset result code
            last_result = -1;
            doRead(phy_link, conf, l);
            PRINT.LN("Read done!");
            is_started = false;
        });
	}

	/**
	 * Checks that the console answers an empty line with "Authorization error" or "Syntax error",
	 * then sends the erase command and reads one line per second until one contains "flash_erase:
	 * Ok". Each poll adds 0.1 to progress, and the attempt fails with err_code.102 once that sum
	 * reaches 1. No password is sent during this exchange.
	 */
	@Override public void restore_default(final PhyLinkProvider phy_link, final ProgressListener l) {
		if (is_started) {return;}

		is_started = true;
		service.execute(() -> {
            // Reset result code
            last_result = -1;
            try(phy_link) {
			    String answer;
			    phy_link.open(App.get("com_port_name","COM0"));
			    // The first answer is discarded, and only the second decides whether the erase
			    // goes ahead.
			    answer= phy_link.write("\n").get_answer(1000);
			    answer= phy_link.write("\n").get_answer(1000);

			    if (null == answer) {
				    l.new_progress(ProgressListener.COMPLETED);
				    throw new IOException("err_code.101");} // No answer

			    if (!answer.contains("Authorization error") && !answer.contains("Syntax error")) {
				    l.new_progress(ProgressListener.COMPLETED);
				    throw new IOException("err_code.102");} // Incorrect answer

			    l.new_progress(0f);
			    phy_link.write("flash_erase_648e34018fda01dafd793984a8676c86\n");
			    double progress = 0f;

			    do {
				    answer= phy_link.read(1000);
				    progress += 0.1;
				    l.new_progress(progress);
				    if(progress >= 1f) {
					    l.new_progress(ProgressListener.COMPLETED);
					    throw new IOException("err_code.102");} // Incorrect answer
			    } while (answer == null || !answer.contains("flash_erase: Ok"));
			    last_result = 0;
            } catch (final SerialPortInvalidPortException | IOException e) {
                e.printStackTrace();
                l.set_msg(e.getMessage());
		    }
		    l.new_progress(ProgressListener.COMPLETED);
		    is_started = false;
		});
	}

	/**
	 * Clears is_started so running loops exit at their next check, then waits up to 100 polls of
	 * 200 ms, about 20 s, for the worker to go idle. It returns as soon as no task is active, and
	 * returns at once when no job was started.
	 */
	@Override public void stop() {
		if (!is_started) return;

		try {
			is_started = false;
			int tmt = 100;
			do {
				if (0 == service.getActiveCount()) {
					return;
				}
				PRINT.LN("Termination result: "+service.getActiveCount());
				Thread.sleep(200);
				tmt--;
			} while (0 != tmt);
		} catch (final InterruptedException e) {
			PRINT.LN(e.getMessage());
		}
	}

	/**
	 * True when the shared worker has no active task, whichever instance queued that task.
	 */
	@Override public boolean isStopped() {return 0 == service.getActiveCount();}

	/**
	 * Closing stops any running job and waits for it the same way stop does.
	 */
	@Override public void close() throws Exception {stop();}
}
