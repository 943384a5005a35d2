/*
 * Talks to a radio device over a PhyLinkProvider using a line-based text command protocol, in
 * order to read its configuration into a DocumentsStorage, write that configuration back, reboot
 * it, or send it an update command. Read, write and reboot run on a shared single-thread executor.
 * Each job opens the link, checks that the device is answering, runs a fixed order of command and
 * reply steps, closes the link and reports ProgressListener.COMPLETED. The volatile is_started
 * flag keeps jobs from starting while one runs and lets stop() end dump and write loops early.
 * Failures travel as IOException messages holding err_code keys, which are passed to
 * listener.set_msg.
 */
package protocols;

import gen.configurations.ConfigurationUtils;
import gen.configurations.Document;
import gen.configurations.DocumentHashMap;
import gen.configurations.DocumentsStorage;
import gen.configurations.documents.Channel;
import gen.configurations.documents.RoIPNode;
import gen.prefs.App;
import gen.radio.Radio;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import belrivio.PRINT;
import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderNET;

public class DRProtocol implements Protocol {

	/**
	 * Static, so all instances share this one thread: jobs queued by different instances run one
	 * after another, even though each instance has its own is_started flag.
	 */
	private static final ExecutorService service = Executors.newFixedThreadPool(1);
	/**
	 * The start methods set this before queuing a job, and it is cleared at the end of the job or
	 * by stop(). Dump loops and write loops poll it to end early.
	 */
	private volatile boolean is_started = false;
	/**
	 * Each job sets this to -1 when it begins and to 0 only when every step has succeeded, so a
	 * failed or stopped job leaves -1.
	 */
	private volatile int last_result = -1;
	/**
	 * Maps Channel document keys to the short tags in "channels dump" lines. For example, a reply
	 * item "RXF: 4500" fills rx_freq. HashMap iteration order is unspecified, so keys are
	 * transferred in no fixed order.
	 */
	private static final Map<String, String> dicti = new HashMap<String, String>();
	
	static {
		dicti.put("chan_id", "CH");
		dicti.put("mode", "MODE");
		dicti.put("rx_freq", "RXF");
		dicti.put("tx_freq", "TXF");
		dicti.put("power", "PW");
		dicti.put("rx_pl_dpl", "RPL");
		dicti.put("tx_pl_dpl", "TPL");
		dicti.put("rx_cc", "RCC");
		dicti.put("tx_cc", "TCC");
		dicti.put("rnac", "RNAC");
		dicti.put("tnac", "TNAC");
		dicti.put("band", "NW");
		dicti.put("chan_on", "ON");
		dicti.put("chan_rptr", "RPTR");
	}
	
	/**
	 * Reads exactly one line with no retry. A null read becomes IOException err_code.101; any
	 * other line is logged and returned.
	 */
	private String get_answer(PhyLinkProvider phy_link) throws IOException {
		String answ = null;
		answ = phy_link.read();
		if (null == answ) {
			throw new IOException("err_code.101");
		} else {
			PRINT.LN(answ);
		}
		return answ;
	}
	
	/**
	 * Reads lines until one contains cmd, then requires "Ok" in that same line or throws
	 * err_code.102. Lines without cmd are skipped and do not use up retries. The null-read budget
	 * starts at 5 and is never reset: the fifth null throws err_code.101, after four 200 ms sleeps
	 * (about 800 ms of waiting). An interrupt during a sleep is turned into err_code.000.
	 */
	private void check_answer(PhyLinkProvider phy_link, String cmd) throws IOException {
		String answ = null;
		int no_answer_retry = 5;
		while (true) {
			answ = phy_link.read();
			if (null == answ) {
				no_answer_retry --;
				if (no_answer_retry == 0)
					throw new IOException("err_code.101");
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
					throw new IOException("err_code.000");
				}
				continue;
			}
			PRINT.LN(answ);
			if (!answ.contains(cmd)){
				continue;
			}
			if (!answ.contains("Ok")){
				throw new IOException("err_code.102");
			}
			break;
		}	
	}
	
	/**
	 * Every command goes through here, which adds the CRLF line ending.
	 */
	public void writeln(PhyLinkProvider phy_link, String s) throws IOException {
		phy_link.write(s + "\r\n");
	}
	
	/**
	 * Clearing pending input first makes the single read return the reply to this command rather
	 * than an older line.
	 */
	public void writeln_with_ack(PhyLinkProvider phy_link, String s) throws IOException {
		phy_link.clear();
		writeln(phy_link, s);
		String answ = phy_link.read();
		if (!answ.contains("Ok")){
			throw new IOException("err_code.102");
		}
	}
	
	/**
	 * Returns whatever the next read gives, which may be null.
	 */
	public String writeln_and_read(PhyLinkProvider phy_link, String s) throws IOException {
		writeln(phy_link, s);
		return phy_link.read();
	}
	
	/**
	 * Sends up to five empty lines. A reply containing "Syntax error" is taken as proof that the
	 * device's command interpreter is answering. Null or other replies simply lead to the next
	 * attempt.
	 */
	private boolean syncExchange(PhyLinkProvider phy_link) throws IOException{
		phy_link.clear();
		for (int i = 0; i < 5; i++) {
			String answer = writeln_and_read(phy_link, "");
			if (answer != null) {
				if (answer.contains("Syntax error")){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Splits on commas, then splits each item on ": ". For example, "CH: 3,RXF: 4500" gives {CH=3,
	 * RXF=4500}. An item with no separator or with two separators, such as "A: b: c", is dropped.
	 * A repeated key keeps its last value.
	 */
	private Map<String, String> answ2Map(String answ) {
		String[] key_value = answ.split(",");
		Map<String, String> map = new HashMap<String, String>();
		if (key_value.length == 0)
			return map;
		for (String item : key_value) {
			String[] kv = item.split(": ");
			if (kv.length == 2){
				map.put(kv[0], kv[1]);
			}
		}
		return map;
	}
	
	/**
	 * If key has no short tag, "0" is stored. If the tag is missing from the reply, the document
	 * is left unchanged for that key.
	 */
	private void pShortTransfer(String key, Map<String, String> from, Document to) {
		String shortKey = dicti.get(key);
		if (shortKey == null) {
			to.setValue(key, "0");
			return;
		}
		String v = from.get(shortKey);
		if (null == v)
			return;
		to.setValue(key, v);		
	}
	
	/**
	 * Sends "channels dump" and requires the header line, then handles one line per pass. The loop
	 * ends on "channels:Ok.", on "not_answered" or on stop(). A null read throws from get_answer.
	 * A WORK_CH line updates the main settings; every other line becomes a new Channel document.
	 */
	private void readChannels(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener) throws IOException {		
		String answ;		
		writeln(phy_link, "channels dump");
		answ = get_answer(phy_link);
		if (!answ.contains("Channels dump")){
			throw new IOException("err_code.102");
		}
		do {
			answ = get_answer(phy_link);
			if (answ.contains("not_answered")){
				break;
			}
			if (answ.contains("channels:Ok.")){
				break;
			}
			if (answ.contains("WORK_CH: ")){
				answ = answ.replace("WORK_CH: ", "");
				Set<Document> main_setts = conf.getDocuments("main_sets");
				Document cs;
				// The first element of the set's array is used, so if several main_sets documents
				// exist, the choice depends on the set's iteration order. The same rule is used in
				// readAccess.
				if (!main_setts.isEmpty()) {
					cs = (Document) (main_setts.toArray())[0];
				} else {
					cs = ConfigurationUtils.newMainSettingsConfigurationSection(conf);
				}
				cs.setValue("current_channel", answ);
				conf.saveDocument(cs);
			} else {
				answ = answ.replaceAll("\\t", "");
				Map<String, String> answ_map = answ2Map(answ);
				Set<String> keys = dicti.keySet();
				Channel cs = new Channel();
				cs.setType("chan_setts");		
				for (String key : keys) {
					pShortTransfer(key, answ_map, cs);					
				}
				// On DMR-named radios, colour codes are stored one below the device value. For
				// example, RCC 2 becomes rx_cc 1. writeChannel adds the 1 back.
				if (Radio.getDescriptor().getName().contains("DMR")) {
					if (answ_map.containsKey("RCC")) {
						int rcc = Integer.parseInt(answ_map.get("RCC"));
						rcc -= 1;
						cs.setValue("rx_cc", Integer.toString(rcc));
					}
					if (answ_map.containsKey("TCC")) {
						int tcc = Integer.parseInt(answ_map.get("TCC"));
						tcc -= 1;
						cs.setValue("tx_cc", Integer.toString(tcc));
					}
				}
				// CH is used as reported for chan_id through the tag map. Only the display name is
				// shifted: CH 0 gives "CH 1".
				int ch_id = Integer.parseInt(answ_map.get("CH"));
				ch_id += 1;
				cs.setValue("chan_name", "CH " + ch_id);				
				conf.saveDocument(cs);
			}			
		} while (is_started);		
	}
	
	/**
	 * Same loop shape as readChannels. Each line becomes one RoIPNode, and a field missing from
	 * the reply is set to null.
	 */
	private void readRoIPs(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener) throws IOException {		
		String answ;		
		writeln(phy_link, "roip dump");
		answ = get_answer(phy_link);
		if (!answ.contains("roip dump:")){
			throw new IOException("err_code.102");
		}
		do {
			answ = get_answer(phy_link);
			if (answ.contains("not_answered")){
				break;
			}
			if (answ.contains("roip:Ok.")){
				break;
			}
			answ = answ.replaceAll("\\t", "");
			Map<String, String> answ_map = answ2Map(answ);
			Document cs = new RoIPNode();
			cs.setType("roip_node_setts");
			cs.setValue("node_ip", answ_map.get("ADDR"));
			cs.setValue("node_port", answ_map.get("PORT"));
			cs.setValue("node_mode", answ_map.get("MODE"));
			cs.setValue("node_id", answ_map.get("ROIP"));
			conf.saveDocument(cs);
		} while (is_started);		
	}
	
	/**
	 * Returns def when the map is null or the key is absent. A key that is present returns its
	 * value even when that value is empty.
	 */
	private String getFromMap(Map<String, String> map, String key, String def) {
		if (map == null)
			return def;

		if (!map.containsKey(key))
			return def;
		
		return map.get(key);
	}
	
	/**
	 * Each reply line produces three saves: network access settings (with fallback defaults for
	 * missing fields), a roip_setts document holding VOIP_RETR, and sql_level written into the
	 * main settings document.
	 */
	private void readAccess(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener) throws IOException {		
		String answ;		
		writeln(phy_link, "gensets dump");
		answ = get_answer(phy_link);
		if (!answ.contains("gensets dump:")){
			throw new IOException("err_code.102");
		}
		do {
			answ = get_answer(phy_link);
			if (answ.contains("not_answered")){
				break;
			}
			if (answ.contains("gensets:Ok.")){
				break;
			}
			answ = answ.replaceAll("\\t", "");
			Map<String, String> answ_map = answ2Map(answ);			
			Document cs = new DocumentHashMap();
			cs.setType("net_access_sets");
			
			cs.setValue("ip_address", getFromMap(answ_map, "ADDR", "10.100.100.100"));
			cs.setValue("gw_address", getFromMap(answ_map, "GW", "10.100.100.1"));
			cs.setValue("new_mask", getFromMap(answ_map, "MASK", "255.255.255.0"));
			cs.setValue("dhcp", getFromMap(answ_map, "DHCP", "0"));
			cs.setValue("login", getFromMap(answ_map, "LOGIN", "admin"));
			cs.setValue("password", getFromMap(answ_map, "PWD", "admin"));
			cs.setValue("dev_name", getFromMap(answ_map, "DEVICE_NAME", "-"));
			cs.setValue("diag_server_address", getFromMap(answ_map, "DIAG_SERVER_ADDR", "0.0.0.0"));
			cs.setValue("diag_server_port", getFromMap(answ_map, "DIAG_SERVER_PORT", "0"));
			conf.saveDocument(cs);
			
			cs = new DocumentHashMap();
			cs.setType("roip_setts");
			cs.setValue("roip_master", answ_map.get("VOIP_RETR"));			
			conf.saveDocument(cs);
						
			Set<Document> main_setts = conf.getDocuments("main_sets");			
			// Reuses the main_sets document that readChannels may have created, so current_channel
			// and sql_level end up in one document.
			cs = main_setts.isEmpty() ? ConfigurationUtils.newMainSettingsConfigurationSection(conf) : (Document) (main_setts.toArray())[0];
			cs.setValue("sql_level", answ_map.get("SQL"));
			conf.saveDocument(cs);
		} while (is_started);
	}
	
	/**
	 * The reply lines are read by position: SW ver, HW ver, one discarded line, the serial, then
	 * one more discarded line. Each get_answer call takes exactly one line, so an extra or missing
	 * device line shifts every later field.
	 */
	private void readVersion(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener) throws IOException {		
		String answ;
		Document sec = new DocumentHashMap();
		sec.setType("radio_info");
				
		writeln(phy_link, "version");
		answ = get_answer(phy_link);
		if (answ.contains("SW ver: ")){
			answ = answ.replaceAll("SW ver: ", "");
			sec.setValue("fw_ver", answ);
		}
		answ = get_answer(phy_link);
		if (answ.contains("HW ver: ")){
			answ = answ.replaceAll("HW ver: ", "");
			sec.setValue("hardware_id", answ);
		}	
		answ = get_answer(phy_link);
		writeln(phy_link, "lic serial");
		answ = get_answer(phy_link);
		sec.setValue("uhwid", answ);
		get_answer(phy_link);
		
		writeln(phy_link, "lic status");
		// Reads license lines until "lic:Ok". DMR on without DMR in the radio name gives 1001,
		// DPMR on always gives 1003, and APCO on without P25 gives 1002. Other lines are ignored.
		// This loop does not check is_started; it ends only on "lic:Ok" or on an exception.
		while (true) {
			answ = get_answer(phy_link);
			if (answ.contains("DMR: on")) {
				if (!Radio.getDescriptor().getName().contains("DMR"))
					throw new IOException("err_code.1001");
				continue;
			}
			if (answ.contains("DPMR: on")) {
				throw new IOException("err_code.1003");
			}
			if (answ.contains("APCO: on")) {
				if (!Radio.getDescriptor().getName().contains("P25"))
					throw new IOException("err_code.1002");
				continue;
			}
			if (answ.contains("lic:Ok")){
				break;
			}
		}
		
		// Drops any leftover input so the next command's header check sees a fresh reply.
		phy_link.clear();
		
		// For example, a descriptor named "DR25.X" gives model_id "X".
		sec.setValue("model_id", Radio.getDescriptor().getName().replace("DR25.", ""));
		sec.setValue("last_wr_time", "-");
		
		conf.saveDocument(sec);
	}
	
	/**
	 * Same loop shape as the other dumps. Each line becomes one dmr_multisite_sets document, and
	 * missing fields are stored as null.
	 */
	private void readDigital(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener) throws IOException {		
		String answ;		
		writeln(phy_link, "dmr read");
		answ = get_answer(phy_link);
		if (!answ.contains("dmr read:")){
			throw new IOException("err_code.102");
		}
		do {
			answ = get_answer(phy_link);
			if (answ.contains("not_answered")){
				break;
			}
			if (answ.contains("dmr:Ok.")){
				break;
			}
			answ = answ.replaceAll("\\t", "");
			Map<String, String> answ_map = answ2Map(answ);			
			Document cs = new DocumentHashMap();
			cs.setType("dmr_multisite_sets");
						
			cs.setValue("ts1_zone_id", answ_map.get("TS1_ZONE_ID"));			
			cs.setValue("ts2_zone_id", answ_map.get("TS2_ZONE_ID"));
			cs.setValue("beacon_tmt", answ_map.get("ROAM_BEAC_TMT"));
			cs.setValue("beacon_dur", answ_map.get("ROAM_BEAC_DUR"));
			conf.saveDocument(cs);
						
			PRINT.LN("READ");
			PRINT.LN(conf);
			PRINT.LN("************");
		} while (is_started);		
	}
	
	/**
	 * A null or non-numeric value makes Integer.parseInt throw NumberFormatException, so
	 * defaultVal is returned.
	 */
	private int tryParse(String value, int defaultVal) {
	    try {
	        return Integer.parseInt(value);
	    } catch (NumberFormatException e) {
	        return defaultVal;
	    }
	}
	
	/**
	 * Gives the parsed number back as text, which normalises it, for example "0600" becomes "600".
	 * Anything unparsable gives defaultVal.
	 */
	private String tryParse(String value, String defaultVal) {
	    try {
	        return "" + Integer.parseInt(value);
	    } catch (NumberFormatException e) {
	        return defaultVal;
	    }
	}
	
	/**
	 * Optional step: if the header is missing, nothing is stored and the read carries on. Valid
	 * ID/SLOT pairs are numbered from 0 in the order they arrive, counting only pairs where both
	 * numbers parse and are non-negative. For example, "ID: 1234\tSLOT: 2" as the first valid pair
	 * gives wdt_id_0=1234 and wdt_id_slot_0=2. The document is saved even when stop() ends the
	 * loop.
	 */
	private void readDMRWdt(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener) throws IOException {		
		String answ;
		writeln(phy_link, "dmr wdt_read");
		answ = get_answer(phy_link);
		if (!answ.contains("DMR WDT:")){ // older firmware does not know this command
			PRINT.LN("dmr wdt_read NOT suppurted!");
			return;
		}
		Document cs = new DocumentHashMap();
		cs.setType("dmr_wdt_sets");
		int i = 0;
		do {
			answ = get_answer(phy_link);
			if (answ.contains("n/a")) {
				break;
			}
			if (answ.contains("dmr:Ok.")){
				break;
			}
			if (answ.contains("ID: ")){
				// Tabs are not stripped here because the tab is the separator between the ID part
				// and the SLOT part.
				String[] id_slot = answ.split("\\t");
				if (id_slot.length == 2) {
					int id = tryParse(id_slot[0].replace("ID: ", ""), -1);
					int slot = tryParse(id_slot[1].replace("SLOT: ", ""), -1);
					if (id >= 0 && slot >= 0) {
						cs.setValue("wdt_id_" + i, "" + id);
						cs.setValue("wdt_id_slot_" + i, "" + slot);
						++i;
					}
				} else {
					PRINT.LN("dmr wdt_read illegal answer! " + answ);
					continue;
				}
			} else if (answ.contains("TIMEOUT: ")) {
				// A TIMEOUT value that does not parse is stored as "600".
				cs.setValue("wdt_timeout_sec", tryParse(answ.replaceAll("TIMEOUT: ", ""), "600"));
			}
		} while (is_started);
		conf.saveDocument(cs);
	}
	
	/**
	 * The link address, login and password are joined with newlines into a single open() argument,
	 * taking preferences with fallback defaults. The loop makes one attempt, and a failed sync
	 * throws err_code.103.
	 */
	private void doRead(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener) {
		double progress = 0.;
		double step = 1. / 4.;
		try {
			String path = App.get("con_address", "10.100.100.100");
			path = path + "\n" + App.get("con_login", "admin");
			path = path + "\n" + App.get("con_password", "admin");
			for (int i = 0; i < 1; i++) {
				phy_link.open(path);				
				if (syncExchange(phy_link)) break;
				if (i == 0){
					throw new IOException("err_code.103");
				}
			}			
			listener.new_progress(0.);
			// Storage is emptied before reading, so a failure part way through leaves only the
			// sections read so far. readVersion runs first, so a license mismatch aborts before
			// any channel is stored.
			conf.clear();
			Thread.sleep(100);
			readVersion(phy_link, conf, listener);
			readChannels(phy_link, conf, listener);
			readRoIPs(phy_link, conf, listener);
			readAccess(phy_link, conf, listener);
			readDigital(phy_link, conf, listener);
			readDMRWdt(phy_link, conf, listener);
			// With a step of 1/4 and one increment, the listener sees 0, then 0.25, then
			// COMPLETED.
			progress += step;
			listener.new_progress(progress);
			last_result = 0;
		} catch (IOException e) {
			e.printStackTrace();
			listener.set_msg(e.getMessage());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// The link is closed on every path that reaches here. The COMPLETED report and the
			// is_started reset come after it, so they follow IOException and interrupt failures as
			// well as success.
			phy_link.close();
		}
		listener.new_progress(ProgressListener.COMPLETED);
		is_started = false;
	}
	
	/**
	 * Builds a single "channels" line. Field order is ch, rxf or rxfn (rxfn when band is "1"),
	 * txf, rptr, mode, pwr, rpl, then rcc/rnac, tpl, then tcc/tnac. Dots are removed from
	 * frequencies, so "450.125" becomes "450125". Colour codes get +1, matching the -1 in
	 * readChannels. NAC values default to "293".
	 */
	private void writeChannel(PhyLinkProvider phy_link, Document sec) throws IOException, InterruptedException {
		StringBuilder sb = new StringBuilder();
		
		sb.append("channels ");
		sb.append("ch=");
		sb.append(sec.getValue("chan_id"));
		sb.append(" ");
		if ("1".equals(sec.getValue("band"))) {
			sb.append("rxfn=");
		} else {
			sb.append("rxf=");
		}
		sb.append(sec.getValue("rx_freq").replace(".", ""));
		sb.append(" ");
		sb.append("txf=");
		sb.append(sec.getValue("tx_freq").replace(".", ""));
		sb.append(" ");
		sb.append("rptr=");
		sb.append(sec.getValue("chan_rptr"));
		sb.append(" ");
		sb.append("mode=");
		sb.append(sec.getValue("mode"));
		sb.append(" ");
		sb.append("pwr=");
		sb.append(sec.getValue("power"));
		sb.append(" ");
		sb.append("rpl=");
		sb.append(sec.getValue("rx_pl_dpl"));
		sb.append(" ");
		
		boolean dmr = Radio.getDescriptor().getName().contains("DMR");
		boolean apco = Radio.getDescriptor().getName().contains("P25");
		
		if (dmr) {
			sb.append("rcc=");
			sb.append(sec.getValueInt("rx_cc", 0) + 1);
			sb.append(" ");
		}
		
		if (apco) {
			sb.append("rnac=");
			sb.append(sec.getValueString("rnac", "293"));
			sb.append(" ");
		}
		
		sb.append("tpl=");
		sb.append(sec.getValue("tx_pl_dpl"));
		sb.append(" ");
		if (dmr) {
			sb.append("tcc=");
			sb.append(sec.getValueInt("tx_cc", 0) + 1);
		}
		
		if (apco) {
			sb.append("tnac=");
			sb.append(sec.getValueString("tnac", "293"));
		}
		PRINT.LN(sb.toString());
		writeln(phy_link, sb.toString());
		// A 200 ms pause comes before reading replies, on top of the retry waits in check_answer.
		Thread.sleep(200);
		check_answer(phy_link, "channels");
	}
	
	/**
	 * Each channel adds one step. If stop() clears is_started, the method returns right away and
	 * the gensets line for current channel and squelch level is not sent.
	 */
	private double writeChannels(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener, double progress, double step) throws IOException, InterruptedException {
		Set<Document> channs = conf.getDocuments("chan_setts");
		for (Document sec : channs) {
			writeChannel(phy_link, sec);
			if (null != listener){
				progress += step;
				listener.new_progress(progress);
			}
			if (!is_started) {
				return progress;
			}
		}
		Set<Document> main_setts = conf.getDocuments("main_sets");
		if (!main_setts.isEmpty()) {
			Document sec = (Document)(main_setts.toArray())[0];			
			StringBuilder sb = new StringBuilder();
			sb.append("gensets w_ch=");
			sb.append(sec.getValue("current_channel"));		
			sb.append(" ");
			sb.append("sql=");
			sb.append(sec.getValue("sql_level"));
			PRINT.LN(sb.toString());			
			writeln(phy_link, sb.toString());
			check_answer(phy_link, "gensets");
			if (null != listener){
				progress += step;
				listener.new_progress(progress);
			}			
		}
		return progress;
	}
	
	/**
	 * The stored node_id is sent plus one, so "0" (or a missing value) gives num=1. sock is built
	 * as ip:port.
	 */
	private void writeRoIP(PhyLinkProvider phy_link, Document sec) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("roip ");
		int id = sec.getValueInt("node_id", 0);
		id += 1;
		sb.append("num=");
		sb.append(id);
		sb.append(" ");
		sb.append("sock=");
		sb.append(sec.getValue("node_ip")).append(":").append(sec.getValue("node_port"));
		sb.append(" ");
		sb.append("mode=");
		sb.append(sec.getValue("node_mode"));
		PRINT.LN(sb.toString());
		writeln(phy_link, sb.toString());
		check_answer(phy_link, "roip");
	}
	
	/**
	 * Same shape as writeChannels. After the nodes, the first roip_setts document, if any, is sent
	 * as "gensets voip_retr" for one more step.
	 */
	private double writeRoIPs(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener, double progress, double step) throws IOException, InterruptedException {
		Set<Document >roips = conf.getDocuments("roip_node_setts");
		for (Document sec : roips) {
			writeRoIP(phy_link, sec);
			if (null != listener){
				progress += step;
				listener.new_progress(progress);
			}
			if (!is_started) {
				return progress;
			}
		}
		Set<Document> roip = conf.getDocuments("roip_setts");
		if (!roip.isEmpty()) {
			Document sec = (Document)(roip.toArray())[0];			
			StringBuilder sb = new StringBuilder();
			sb.append("gensets voip_retr=");
			sb.append(sec.getValue("roip_master"));		
			PRINT.LN(sb.toString());			
			writeln(phy_link, sb.toString());
			check_answer(phy_link, "gensets");
			if (null != listener) {
				progress += step;
				listener.new_progress(progress);
			}
		}
		return progress;
	}
	
	/**
	 * Only the first dmr_multisite_sets document is sent. With none, no command is issued and
	 * progress is unchanged.
	 */
	private double writeDMRMultisite(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener, double progress, double step) throws IOException {		
		Set<Document> dmr_multisite = conf.getDocuments("dmr_multisite_sets");
		if (dmr_multisite.isEmpty()) {
			return progress;
		}
		Document cs = (Document) (dmr_multisite.toArray())[0];
		StringBuilder sb = new StringBuilder();
		sb.append("dmr ");
		sb.append("ts1_zone_id=");
		sb.append(cs.getValue("ts1_zone_id"));	
		sb.append(" ");
		sb.append("ts2_zone_id=");
		sb.append(cs.getValue("ts2_zone_id"));	
		sb.append(" ");
		sb.append("beacon_tmt=");
		sb.append(cs.getValue("beacon_tmt"));	
		sb.append(" ");
		sb.append("beacon_dur=");
		sb.append(cs.getValue("beacon_dur"));
		PRINT.LN(sb.toString());
		writeln(phy_link, sb.toString());		
		check_answer(phy_link, "dmr");
		if (null != listener){
			progress += step;
			listener.new_progress(progress);
		}
		return progress;
	}
	
	/**
	 * The device list is cleared first, then indices 0 to 4 are re-added. An entry is sent only
	 * when its slot is 1 or 2 and its id is above 0, so missing keys (-1) are skipped. For
	 * example, wdt_id_2=1234 with slot 2 sends "dmr wdt_add_node_S2=1234". stop() ends the loop,
	 * but the timeout command is still sent.
	 */
	private double writeDMRWdt(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener, double progress, double step) throws IOException {		
		Set<Document> dmr_wdt = conf.getDocuments("dmr_wdt_sets");
		if (dmr_wdt.isEmpty()) {
			return progress;
		}
		Document cs = (Document) (dmr_wdt.toArray())[0];
		writeln(phy_link, "dmr wdt_clear");
		check_answer(phy_link, "dmr");
		for (int i = 0; i < 5; ++i) {
			if (!is_started) {
				break;
			}
			int id = cs.getValueInt("wdt_id_" + i, -1);
			int slot = cs.getValueInt("wdt_id_slot_" + i, -1);
			if (slot == 1) {
				if (id > 0) {
					writeln(phy_link, "dmr wdt_add_node_S1=" + id);
					check_answer(phy_link, "dmr");
				}
			} else if (slot == 2) {
				if (id > 0) {
					writeln(phy_link, "dmr wdt_add_node_S2=" + id);
					check_answer(phy_link, "dmr");
				}
			}
		}
		writeln(phy_link, "dmr wdt_timeout=" + cs.getValue("wdt_timeout_sec"));
		check_answer(phy_link, "dmr");
		if (null != listener){
			progress += step;
			listener.new_progress(progress);
		}
		return progress;
	}
	
	/**
	 * Sends all network settings from the first net_access_sets document as one gensets line,
	 * acknowledged by a reply containing "gensets" and "Ok".
	 */
	private double writeNETAccess(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener, double progress, double step) throws IOException {
		Set<Document> net_access = conf.getDocuments("net_access_sets");
		if (net_access.isEmpty()) {
			return progress;
		}
		Document cs = (Document) (net_access.toArray())[0];
		StringBuilder sb = new StringBuilder();
		sb.append("gensets ");
		sb.append("addr=");
		sb.append(cs.getValue("ip_address"));	
		sb.append(" ");
		sb.append("gw=");
		sb.append(cs.getValue("gw_address"));	
		sb.append(" ");		
		sb.append("mask=");
		sb.append(cs.getValue("new_mask"));
		sb.append(" ");
		sb.append("login=");
		sb.append(cs.getValue("login"));		
		sb.append(" ");
		sb.append("pwd=");
		sb.append(cs.getValue("password"));
		sb.append(" ");
		sb.append("dname=");
		sb.append(cs.getValue("dev_name"));
		sb.append(" ");
		sb.append("dname=");
		sb.append(cs.getValue("dev_name"));
		sb.append(" ");
		sb.append("diag_addr=");
		sb.append(cs.getValue("diag_server_address"));
		sb.append(" ");
		sb.append("diag_port=");
		sb.append(cs.getValue("diag_server_port"));
		// the password is masked in the log output
		PRINT.LN(sb.toString().replace("pwd=" + cs.getValue("password"), "pwd=***"));
		writeln(phy_link, sb.toString());		
		check_answer(phy_link, "gensets");
		if (null != listener){
			progress += step;
			listener.new_progress(progress);
		}
		return progress;
	}
	
	private void doWrite(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener) {
		double progress = 0.;
		// The float quotient is widened to double. Each item sent adds 1/18, so for example three
		// channels plus main settings add 4/18, about 0.222.
		final double step = 1.f / 18.f;
		try {
			String path = App.get("con_address", "10.100.100.100");
			path = path + "\n" + App.get("con_login", "admin");
			path = path + "\n" + App.get("con_password", "admin");
			// One connection attempt: a failed sync throws err_code.103 before anything is sent.
			for (int i = 0; i < 1; i++) {
				phy_link.open(path);
				if (!syncExchange(phy_link)){
					if (i == 0){
						throw new IOException("err_code.103");
					}
				} else {
					break;
				}
			}			
			listener.new_progress(0.);			
			progress = writeChannels(phy_link, conf, listener, progress, step);
			progress = writeRoIPs(phy_link, conf, listener, progress, step);
			progress = writeDMRMultisite(phy_link, conf, listener, progress, step);
			progress = writeNETAccess(phy_link, conf, listener, progress, step);
			progress = writeDMRWdt(phy_link, conf, listener, progress, step);
			// Runs only after every section has been sent and acknowledged. Its reply must contain
			// both "conf" and "Ok".
			writeln(phy_link, "conf save");
			Thread.sleep(100);
			check_answer(phy_link, "conf");
			// A fixed 0.1 is added for the save, on top of the steps already counted.
			progress += 0.1;
			listener.new_progress(progress);
			last_result = 0;
		} catch (IOException e) {
			e.printStackTrace();
			listener.set_msg(e.getMessage());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			phy_link.close();
		}
		listener.new_progress(ProgressListener.COMPLETED);
		is_started = false;		
	}	

	/**
	 * If a job is running, the call returns silently. Otherwise the flag is set before queuing, so
	 * later calls are refused while this job waits in the queue.
	 */
	@Override
	public void start_write(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener) {
		if (is_started)
			return;
		
		is_started = true;
		service.execute(() -> {
			last_result = -1;
			doWrite(phy_link, conf, listener);
		});
	}

	/**
	 * Does nothing: it neither sets is_started nor notifies the listener.
	 */
	@Override
	public void start_write_keys(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener) {}

	@Override
	public void start_read(PhyLinkProvider phy_link, DocumentsStorage conf, ProgressListener listener) {
		if (is_started)
			return;
		
		is_started = true;
		service.execute(() -> {
			last_result = -1;
			doRead(phy_link, conf, listener);
		});
	}

	@Override
	public void restore_default(PhyLinkProvider phy_link, ProgressListener listener) {}

	/**
	 * Only clears the flag. Any exchange already under way finishes, and loops stop at their next
	 * check.
	 */
	@Override
	public void stop() {
		is_started = false;		
	}

	/**
	 * Only stops jobs; the link is closed by the running job itself.
	 */
	@Override
	public void close() throws Exception {
		stop();		
	}

	@Override
	public boolean isStopped() {		
		return !is_started;
	}

	@Override
	public int getLastResult() {		
		return last_result;
	}
	
	/**
	 * try-with-resources closes the link on exit. No reply to "reboot" is read, only a 100 ms
	 * pause follows.
	 */
	private void doReboot(PhyLinkProvider phy_link, ProgressListener listener) {
		try (PhyLinkProvider pl = phy_link) {
			String path = App.get("con_address", "10.100.100.100");
			path = path + "\n" + App.get("con_login", "admin");
			path = path + "\n" + App.get("con_password", "admin");
			phy_link.open(path);
			if (!syncExchange(phy_link)) {
				throw new IOException("err_code.103");
			}
			listener.new_progress(0.);
			writeln(phy_link, "reboot");
			Thread.sleep(100);
			last_result = 0;
		} catch (IOException e) {
			e.printStackTrace();
			listener.set_msg(e.getMessage());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		listener.new_progress(ProgressListener.COMPLETED);
		is_started = false;		
	}
	
	/**
	 * Uses the same start rules as start_write and start_read, on the shared executor.
	 */
	public void reboot(PhyLinkProvider phy_link, ProgressListener listener) {
		if (is_started)
			return;
		
		is_started = true;
		service.execute(() -> {
			last_result = -1;
			doReboot(phy_link, listener);
		});
	}
	
	/**
	 * Runs on the caller's thread and returns whether the update command was sent. Only a
	 * PhyLinkProviderNET link is used. It sends the local host address of that connection. Any
	 * other provider gives false, but the link is still closed. is_started is cleared in finally,
	 * and no listener is involved.
	 */
	public boolean update(PhyLinkProvider phy_link) {
		boolean ret = false;
		if (is_started)
			return ret;
		
		is_started = true;
		try (PhyLinkProvider pl = phy_link) {
			if (phy_link instanceof PhyLinkProviderNET) {
				String path = App.get("con_address", "10.100.100.100");
				path = path + "\n" + App.get("con_login", "admin");
				path = path + "\n" + App.get("con_password", "admin");
				phy_link.open(path);
				if (!syncExchange(phy_link)) {
					throw new IOException("err_code.103");
				}
				writeln(phy_link, "utils update=" + ((PhyLinkProviderNET) phy_link).getLocalInetAddress().getHostAddress());
				Thread.sleep(100);
				last_result = 0;
				ret = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			is_started = false;
		}
		return ret;
	}
}
