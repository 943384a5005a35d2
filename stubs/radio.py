#!/usr/bin/env python3
"""Stand-in for the radios the CPS programs, for trying and testing the CPS.

This is NOT a radio and does nothing a radio does on air. It plays one radio
on the CPS's programming link: it keeps in memory what the CPS writes and
answers reads from that memory, so a read gives back what was written.
Before anything is written, reads answer empty (empty lists, and general
settings hold only the identity given on the command line).

  --mode a73  A73 / A74 / A703: arg.protocols.A73Protocol over a serial port.
              A pseudo-terminal is linked as --link (default /dev/ttyRADIO0,
              needs root); pick it in the CPS under File > Preferences.
  --mode dr   DR50: protocols.DRProtocol over belrivio.PhyLinkProviderNET.
              TCP on 127.0.0.1:--port (the ARG CPS uses 8080, the standalone
              updater 2323); set the CPS's radio address to 127.0.0.1.

Identity (model, band, firmware, serial) comes from the command line, e.g.
  sudo python3 stubs/radio.py --mode a73                       # A73 UHF 400-480 MHz
  sudo python3 stubs/radio.py --mode a73 --model A74-VHF --band 136-174
  python3 stubs/radio.py --mode dr                             # DR50P45, 430-470 MHz, :8080
  python3 stubs/radio.py --mode dr --port 2323 --band 135-175  # DR50P23, for the standalone updater
Every received line is logged as "RX: ...", every answer as "TX: ...",
other events as "-- ..." (secrets masked). Python 3.11, standard library only.
"""
import argparse
import hashlib
import os
import re
import select
import signal
import socketserver
import sys
import threading
import time
import tty
import urllib.request

ERASE = "flash_erase_648e34018fda01dafd793984a8676c86"   # RestoreRadio (A73Protocol.restore_default)
S = {}              # the radio's whole state; filled by main() / reset()
LOCK = threading.Lock()
ARGS = None


def log(msg):
    print(msg, flush=True)


def mask(line):
    """Keep key values and passwords out of the log, as the CPS does."""
    if re.fullmatch(r"[0-9A-Fa-f]{32}", line):
        return "***"
    return re.sub(r"(key_v=|pwd=|password set=|PWD: )[^,\s]+", r"\1***", line)


def parse(words):
    """Split words into plain flags and an ordered key=value dict."""
    flags, kv = [], {}
    for w in words:
        if "=" in w:
            k, v = w.split("=", 1)
            kv[k] = v
        else:
            flags.append(w)
    return flags, kv


def fields(rec, sep=", "):
    return sep.join(f"{k}: {v}" for k, v in rec.items())


def by_id(d):
    """Values of d ordered by numeric id where possible."""
    return [d[k] for k in sorted(d, key=lambda k: (0, int(k)) if str(k).lstrip("-").isdigit() else (1, str(k)))]


def reset():
    """Empty radio: what a fresh (or flash-erased) radio holds."""
    S.update(
        # A73 / A74 / A703
        gensetts={}, password="", chans={}, zones={}, roamlists={}, scanlists={},
        conts={}, keys={}, staged={}, rxlists={},
        # DR50
        channels={}, roip={}, gensets={"LOGIN": ARGS.login, "PWD": ARGS.password},
        dmr={}, wdt=[], wdt_timeout=None,
    )


# --------------------------------------------------------------------------
# A73 / A74 / A703  (arg.protocols.A73Protocol)
# Answers are lines ending "\r\n"; every write is acknowledged "<cmd>: Ok"
# (check_answer waits for a line containing the command and "Ok"); each read
# is record lines "key: value, key: value" ended by "<cmd>: Ok".
# --------------------------------------------------------------------------
TABLES = {"cmd_chans": ("chans", "ch"), "cmd_zones": ("zones", "id"),
          "cmd_roamlists": ("roamlists", "id"), "cmd_scanlists": ("scanlists", "id")}


def a73_table(cmd, flags, kv):
    table, idkey = TABLES[cmd]
    rows = S[table]
    if flags == ["read"]:
        return [fields(r) for r in by_id(rows)] + [f"{cmd}: Ok"]
    if flags == ["removeall"]:
        rows.clear()
    elif idkey in kv and not flags:
        # the CPS clears an unused channel slot with "ch=N name=0 mode=0 rxf=0 txf=0"
        if cmd == "cmd_chans" and kv.get("rxf") == "0":
            rows.pop(kv[idkey], None)
        else:
            rows[kv[idkey]] = kv
    else:
        return ["Syntax error"]
    return [f"{cmd}: Ok"]


def a73_gensetts(cmd, flags, kv):
    if flags == ["read"]:
        ident = {"model_id": ARGS.model, "fw_ver": ARGS.fw, "uhwid": ARGS.serial, "hardware_id": ARGS.hw}
        return [fields({**S["gensetts"], **ident}), f"{cmd}: Ok"]
    if flags == ["save"]:
        log("-- general settings saved")
    elif kv and not flags:
        S["gensetts"].update(kv)
    else:
        return ["Syntax error"]
    return [f"{cmd}: Ok"]


def a73_password(cmd, flags, kv):
    if flags == ["get"]:
        return [S["password"], "password: Ok"]    # 32 hex digits, or an empty line
    if flags == ["clear"]:
        S["password"] = ""
    elif len(kv.get("set", "")) == 32:
        S["password"] = kv["set"]
    else:
        return ["password: Error"]
    return ["password: Ok"]


def a73_conts(cmd, flags, kv):
    conts = S["conts"]
    if flags == ["read"]:
        return [fields(c) for c in conts.values()] + [f"{cmd}: Ok"]
    if flags == ["removeall"]:
        conts.clear()
    elif flags == ["add"] and "id" in kv:
        conts[(kv.get("ind"), kv["id"])] = {"id": kv["id"], "name": kv.get("name", ""), "ind": kv.get("ind", "0")}
    elif flags != ["flush"]:
        return ["Syntax error"]
    return [f"{cmd}: Ok"]


def a73_keys(cmd, flags, kv):
    """Basic keys (bank 0) and extra keys (bank=1..15). A write session is
    w_init / removeall, then keep|write per key, then flush. Reads give the
    key values masked with '*', which the CPS writes back as 'keep'."""
    bank = int(kv.get("bank", "0")) if cmd == "cmd_extra_enc_keys" else 0
    keys = S["keys"].setdefault(bank, {})
    staged = S["staged"]
    if flags == ["read"]:
        return [f"id: {i}, key_v: {'*' * len(v)}" for i, v in sorted(keys.items(), key=lambda x: int(x[0]))] \
            + [f"{cmd}: Ok"]
    if flags == ["w_init"]:
        staged[bank] = {}
    elif flags == ["removeall"]:            # at once: the CPS sends no flush after an extra bank's removeall
        S["keys"][bank] = {}
        staged.pop(bank, None)
    elif flags == ["flush"]:
        if bank in staged:
            S["keys"][bank] = staged.pop(bank)
    elif flags in (["keep"], ["write"]) and "id" in kv:
        new = staged.setdefault(bank, dict(keys))
        if flags == ["write"]:
            new[kv["id"]] = kv.get("key_v", "")
        elif kv["id"] in keys:
            new[kv["id"]] = keys[kv["id"]]
        else:
            return [f"{cmd}: Error, no key id={kv['id']} to keep"]
    else:
        return ["Syntax error"]
    return [f"{cmd}: Ok"]


def a73_rxlist(cmd, flags, kv):
    lists = S["rxlists"]
    if flags == ["read"]:
        out = []
        for l in by_id(lists):
            out.append(", ".join([f"lid: {l['lid']}", f"name: {l['name']}"] + [f"{k}: {v}" for k, v in l["members"]]))
        return out + [f"{cmd}: Ok"]
    if flags == ["removeall"]:
        lists.clear()
    elif flags == ["add"] and "lid" in kv:
        member = [(k, kv[k]) for k in ("grp", "ind") if k in kv]
        lists.setdefault(kv["lid"], {"lid": kv["lid"], "name": "", "members": []})["members"] += member
    elif not flags and "lid" in kv:
        lists.setdefault(kv["lid"], {"lid": kv["lid"], "name": "", "members": []})["name"] = kv.get("name", "")
    elif flags != ["flush"]:
        return ["Syntax error"]
    return [f"{cmd}: Ok"]


def a73_misc(cmd, flags, kv):
    if cmd == "cmd_ver":
        return [ARGS.fw]
    if cmd == "cmd_lic" and flags == ["id"]:
        lo, hi = ARGS.band
        lic = hashlib.md5(ARGS.serial.encode()).hexdigest()[:24].upper() + f"{lo:04X}{hi:04X}"
        return [lic, "cmd_lic: Ok"]
    if cmd == "cmd_readlen":   # one line "len: N"; N = records the read will report
        n = sum(len(S[t]) for t in ("chans", "zones", "roamlists", "scanlists", "conts", "rxlists"))
        return [f"len: {n + sum(len(k) for k in S['keys'].values())}"]
    if cmd == "cmd_flush":     # the CPS reads no answer to this
        log("-- flushed to flash")
        return []
    return ["Syntax error"]


A73 = {"cmd_gensetts": a73_gensetts, "password": a73_password, "cmd_conts": a73_conts,
       "cmd_enc_keys": a73_keys, "cmd_extra_enc_keys": a73_keys, "cmd_rxlist": a73_rxlist,
       **{t: a73_table for t in TABLES}}


def a73_command(line, session):
    if line == ERASE:          # works without the password: it is the way back from a lost one
        reset()
        session["auth"] = False
        log("-- flash erased: all settings and the password cleared")
        return ["flash_erase: Ok"]
    if not S["password"]:
        session["auth"] = True         # so a session that sets a password stays in
    elif not session["auth"]:
        if line == S["password"]:
            session["auth"] = True
            log("-- password accepted")
            return ["Syntax error"]    # the password line itself is no command
        return ["Authorization error"]
    words = line.split()
    if not words:
        return ["Syntax error"]
    flags, kv = parse(words[1:])
    if words[0] == "cmd_reboot":
        session["auth"] = False
        log("-- reboot")
        return ["cmd_reboot: Ok"]
    return A73.get(words[0], a73_misc)(words[0], flags, kv)


def serial_send(fd, text):
    data = (text + "\r\n").encode("cp1251", "replace")
    log("TX: " + mask(text))
    while data:
        try:
            data = data[os.write(fd, data):]
        except BlockingIOError:
            if not select.select([], [fd], [], 5)[1]:
                log("-- nobody reads the port, answer dropped")
                return
        except OSError:
            return
    # pace the lines like a serial line would: PhyLinkProviderCOMPort queues at most 32
    # received lines and silently drops the rest
    time.sleep(len(text) * 10 / ARGS.baud)


def serve_a73():
    master, slave = os.openpty()
    tty.setraw(slave)
    pts = os.ttyname(slave)
    os.close(slave)            # not held open: the master then tells when the CPS closes the port
    os.set_blocking(master, False)
    if os.path.islink(ARGS.link):
        os.remove(ARGS.link)
    os.symlink(pts, ARGS.link)
    log(f"-- {ARGS.model} ({ARGS.band[0]}-{ARGS.band[1]} MHz, fw {ARGS.fw}, serial {ARGS.serial}) on {ARGS.link} -> {pts}")
    session = {"auth": False, "open": False}
    poller = select.poll()
    poller.register(master, select.POLLIN)
    buf = b""
    try:
        while True:
            ev = poller.poll(500)
            if not ev:
                continue
            data = b""
            if ev[0][1] & select.POLLIN:
                try:
                    data = os.read(master, 4096)
                except OSError:    # EIO: nobody has the port open
                    pass
            if not data:
                if session["open"]:
                    log("-- port closed")
                session.update(auth=False, open=False)
                buf = b""
                time.sleep(0.1)
                continue
            if not session["open"]:
                log("-- port opened")
                session["open"] = True
            buf += data
            while b"\n" in buf:
                raw, buf = buf.split(b"\n", 1)
                line = raw.decode("cp1251", "replace").strip()
                log("RX: " + mask(line))
                for answer in a73_command(line, session):
                    serial_send(master, answer)
    finally:
        if os.path.islink(ARGS.link) and os.readlink(ARGS.link) == pts:
            os.remove(ARGS.link)
        os.close(master)
        log(f"-- {ARGS.link} removed")


# --------------------------------------------------------------------------
# DR50  (protocols.DRProtocol over belrivio.PhyLinkProviderNET)
# After login, answers are lines ending "\r\n"; writes are acknowledged
# "<family>:Ok."; dumps are a header line, "KEY: value,\tKEY: value" lines,
# and "<family>:Ok.".
# --------------------------------------------------------------------------
CHAN_KEYS = {"ch": "CH", "rxf": "RXF", "rxfn": "RXF", "txf": "TXF", "rptr": "RPTR", "mode": "MODE",
             "pwr": "PW", "rpl": "RPL", "tpl": "TPL", "rcc": "RCC", "tcc": "TCC", "rnac": "RNAC", "tnac": "TNAC"}
GENSETS_KEYS = {"w_ch": "WORK_CH", "sql": "SQL", "voip_retr": "VOIP_RETR", "addr": "ADDR", "gw": "GW",
                "mask": "MASK", "dhcp": "DHCP", "login": "LOGIN", "pwd": "PWD", "dname": "DEVICE_NAME",
                "diag_addr": "DIAG_SERVER_ADDR", "diag_port": "DIAG_SERVER_PORT"}
DMR_KEYS = {"ts1_zone_id": "TS1_ZONE_ID", "ts2_zone_id": "TS2_ZONE_ID",
            "beacon_tmt": "ROAM_BEAC_TMT", "beacon_dur": "ROAM_BEAC_DUR"}


def dr_channels(flags, kv):
    if flags == ["dump"]:
        lines = [fields(c, ",\t") for c in by_id(S["channels"])]
        # a radio that was never given a working channel sends no WORK_CH line
        work = [f"WORK_CH: {S['gensets']['WORK_CH']}"] if "WORK_CH" in S["gensets"] else []
        return ["Channels dump:"] + lines + work + ["channels:Ok."]
    if "ch" not in kv:
        return ["Syntax error"]
    ch = {CHAN_KEYS.get(k, k.upper()): v for k, v in kv.items()}
    ch["NW"] = "1" if "rxfn" in kv else "0"        # rxfn= is sent for band 1
    S["channels"][kv["ch"]] = ch
    return ["channels:Ok."]


def dr_roip(flags, kv):
    if flags == ["dump"]:
        return ["roip dump:"] + [fields(n, ",\t") for n in by_id(S["roip"])] + ["roip:Ok."]
    if "num" not in kv:
        return ["Syntax error"]
    addr, _, port = kv.get("sock", "").rpartition(":")
    S["roip"][kv["num"]] = {"ROIP": kv["num"], "ADDR": addr, "PORT": port, "MODE": kv.get("mode", "")}
    return ["roip:Ok."]


def dr_gensets(flags, kv):
    if flags == ["dump"]:
        rec = {k: v for k, v in S["gensets"].items() if k != "WORK_CH"}
        return ["gensets dump:", fields(rec, ",\t"), "gensets:Ok."]
    if not kv:
        return ["Syntax error"]
    S["gensets"].update({GENSETS_KEYS.get(k, k.upper()): v for k, v in kv.items()})
    return ["gensets:Ok."]


def dr_dmr(flags, kv):
    if flags == ["read"]:
        return ["dmr read:"] + ([fields(S["dmr"], ",\t")] if S["dmr"] else []) + ["dmr:Ok."]
    if flags == ["wdt_read"]:
        lines = [f"ID: {i}\tSLOT: {s}" for s, i in S["wdt"]]
        if S["wdt_timeout"] is not None:
            lines.append(f"TIMEOUT: {S['wdt_timeout']}")
        return ["DMR WDT:"] + lines + ["dmr:Ok."]
    if flags == ["wdt_clear"]:
        S["wdt"].clear()
        return ["dmr:Ok."]
    for k, v in kv.items():
        if k.startswith("wdt_add_node_S"):         # wdt_add_node_S1=<id> / _S2=
            S["wdt"].append((k[-1], v))
        elif k == "wdt_timeout":
            S["wdt_timeout"] = v
        elif k in DMR_KEYS:
            S["dmr"][DMR_KEYS[k]] = v
        else:
            return ["Syntax error"]
    return ["dmr:Ok."] if kv else ["Syntax error"]


def dr_misc(cmd, flags, kv):
    if cmd == "version":
        return [f"SW ver: {ARGS.fw}", f"HW ver: {ARGS.hw}", "version:Ok."]
    if cmd == "lic" and flags == ["serial"]:
        return [ARGS.serial, "lic:Ok."]
    if cmd == "lic" and flags == ["status"]:
        on = {l.strip().upper() for l in ARGS.lic.split(",")}
        return [f"MODEL: {ARGS.model}", f"BAND: {ARGS.band[0]}-{ARGS.band[1]}"] + \
            [f"{l}: {'on' if l in on else 'off'}" for l in ("DMR", "DPMR", "APCO")] + ["lic:Ok."]
    if cmd == "conf" and flags == ["save"]:
        log("-- configuration saved")
        return ["conf:Ok."]
    if cmd == "utils" and "update" in kv:
        threading.Thread(target=fetch_update, args=(kv["update"],), daemon=True).start()
        return ["utils:Ok."]
    return ["Syntax error"]


DR = {"channels": dr_channels, "roip": dr_roip, "gensets": dr_gensets, "dmr": dr_dmr}


def dr_command(line):
    words = line.split()
    if not words:
        return ["Syntax error"]
    flags, kv = parse(words[1:])
    if words[0] in DR:
        return DR[words[0]](flags, kv)
    return dr_misc(words[0], flags, kv)


def fetch_update(ip):
    """What the radio does on 'utils update=<ip>': fetch the image from the CPS's HTTP server."""
    url = f"http://{ip}:8081/drc.roip"
    opener = urllib.request.build_opener(urllib.request.ProxyHandler({}))
    deadline = time.monotonic() + ARGS.update_wait
    while True:
        try:
            with opener.open(url, timeout=10) as r:
                data = r.read()
            log(f"-- update: fetched {len(data)} bytes from {url}")
            return
        except Exception as e:
            if time.monotonic() > deadline:
                log(f"-- update: no image from {url}: {e!r}")
                return
            time.sleep(0.5)


class DRSession(socketserver.StreamRequestHandler):
    def send(self, text):
        log("TX: " + mask(text.rstrip("\r\n")))
        self.wfile.write(text.encode("utf-8"))
        self.wfile.flush()

    def handle(self):
        log(f"-- connection from {self.client_address[0]}")
        self.wfile.write(b"\xff\xfb\x03")    # 3 bytes first (telnet IAC WILL SUPPRESS-GO-AHEAD)
        self.wfile.flush()
        stage = "login"
        for raw in self.rfile:
            line = raw.decode("utf-8", "replace").strip("\r\n")
            log("RX: " + ("***" if stage == "pwd" else mask(line)))
            with LOCK:
                if stage == "login":       # an empty line or a wrong login is asked again
                    stage = "pwd" if line and line == S["gensets"]["LOGIN"] else "login"
                    self.send("pwd: " if stage == "pwd" else "login: ")
                elif stage == "pwd":
                    ok = line == S["gensets"]["PWD"]
                    stage = "cmd" if ok else "login"
                    self.send("Ok\r\n" if ok else "Access denied\r\nlogin: ")
                elif line.strip() == "reboot":  # the CPS reads no answer; the radio drops the link
                    log("-- reboot")
                    return
                else:
                    for answer in dr_command(line):
                        self.send(answer + "\r\n")
        log("-- connection closed")


class DRServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True

    def handle_error(self, request, client_address):
        log(f"-- connection error: {sys.exc_info()[1]!r}")


def serve_dr():
    with DRServer(("127.0.0.1", ARGS.port), DRSession) as server:
        log(f"-- {ARGS.model} ({ARGS.band[0]}-{ARGS.band[1]} MHz, fw {ARGS.fw}, serial {ARGS.serial}) "
            f"on 127.0.0.1:{ARGS.port}, login {ARGS.login}")
        server.serve_forever()


# --------------------------------------------------------------------------
def main():
    global ARGS
    p = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    p.add_argument("--mode", choices=("a73", "dr"), default="a73", help="a73: A73/A74/A703 on a serial port; dr: DR50 on TCP")
    p.add_argument("--model", help="model id (default A73-UHF / A73-VHF, DR50P45 / DR50P23, by band)")
    p.add_argument("--band", help="LOW-HIGH in MHz (default a73 400-480, dr 430-470)")
    p.add_argument("--fw", help="firmware version (default a73 1.01.00, dr 2.0.1)")
    p.add_argument("--hw", default="1.0", help="hardware version")
    p.add_argument("--serial", help="serial number (default A73-000001 / DR50-000001)")
    p.add_argument("--link", default="/dev/ttyRADIO0", help="a73: path of the serial port link")
    p.add_argument("--baud", type=int, default=115200, help="a73: pace of answers, bits/s")
    p.add_argument("--port", type=int, default=8080, help="dr: TCP port (CPS 8080, standalone updater 2323)")
    p.add_argument("--login", default="admin", help="dr: login until one is written")
    p.add_argument("--password", default="admin", help="dr: password until one is written")
    p.add_argument("--lic", default="DMR", help="dr: licensed modes, comma separated (DMR, DPMR, APCO)")
    p.add_argument("--update-wait", type=float, default=20, help="dr: seconds to retry fetching an update")
    ARGS = a = p.parse_args()
    a.band = tuple(int(x) for x in (a.band or ("400-480" if a.mode == "a73" else "430-470")).split("-"))
    vhf = a.band[0] < 300
    if a.mode == "a73":
        a.model = a.model or ("A73-VHF" if vhf else "A73-UHF")
        a.fw, a.serial = a.fw or "1.01.00", a.serial or "A73-000001"
    else:
        a.model = a.model or ("DR50P23" if vhf else "DR50P45")
        a.fw, a.serial = a.fw or "2.0.1", a.serial or "DR50-000001"
    if a.mode == "a73" and os.path.exists(a.link) and not os.path.islink(a.link):
        p.error(f"{a.link} exists and is no link: not replacing it")
    reset()
    signal.signal(signal.SIGTERM, signal.default_int_handler)   # SIGTERM stops like SIGINT
    try:
        serve_a73() if a.mode == "a73" else serve_dr()
    except KeyboardInterrupt:
        pass
    log("-- stopped")


if __name__ == "__main__":
    main()
