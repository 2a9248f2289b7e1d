// Stand-in for the NRC room controller (a device we do not have), for development and tests.
// It speaks the panel's side of the protocol as the client code reads it (HttpRequestObject,
// StateDeltaThreadClient): HTTP digest login on POST /webview, then the state-delta stream.
// Run: java stubs/NrcStandIn.java PORT USER PASSWORD   (PORT 0 picks a free port)
// stdout: "listening on 127.0.0.1:<port>", then "rx <group><class> <payload>" per message received.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

public class NrcStandIn {
	static final String SERVER = "NRC/1.0";
	static final String SERIAL = "SIM0001";         // NRCREALM cookie and digest realm
	static final String ROOM = "Stand-in Room";
	static final String[] SELECTIONS = { "Laptop", "PC", "Doc Camera", "Blu-ray" };

	// label indexes (DataPtLabels.LegendIDEnum), sent as the class code byte
	static final int LBL_ROOM = 0, LBL_PWR = 2, LBL_VOL = 3, LBL_SCR = 4, LBL_SEL1 = 5, LBL_SECTIONS = 35;
	// 19 sections (MPSectEnum): discrete power, volume, screen, selections 1-4
	static final String SECTIONS = "0111111100000000000";
	// event ids (EventIDEnum) = LED positions in the feedback string (LedIDEnum)
	static final int EV_PWR_ON = 0x00, EV_PWR_TOGGLE = 0x01, EV_PWR_OFF = 0x02, EV_VOL_UP = 0x03, EV_VOL_DN = 0x04,
			EV_SCR_UP = 0x05, EV_SCR_DN = 0x06, EV_SEL1 = 0x08, LED_VOL0 = 0x28, LED_COUNT = 0x33, VOL_MAX = 10;
	// power state codes (PowerStatusEnum)
	static final char PWR_OFF = '0', PWR_ON = '3';

	static String user, pass;
	static final Random rnd = new Random();
	static final List<Conn> streams = new ArrayList<>();
	// room state, guarded by streams
	static boolean powerOn = false;
	static int selection = 0, volume = 5;

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: java stubs/NrcStandIn.java PORT USER PASSWORD");
			System.exit(2);
		}
		user = args[1];
		pass = args[2];
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		out("listening on 127.0.0.1:" + ss.getLocalPort());
		Thread ka = new Thread(() -> {
			for (;;) {
				try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
				for (Conn c : snapshot()) c.send('x', 'x', "");
			}
		});
		ka.setDaemon(true);
		ka.start();
		for (;;) {
			Socket s = ss.accept();
			new Thread(() -> new Conn(s).run()).start();
		}
	}

	static synchronized void out(String line) {
		System.out.println(line);
		System.out.flush();
	}

	static List<Conn> snapshot() {
		synchronized (streams) { return new ArrayList<>(streams); }
	}

	static String ledString() {
		char[] f = new char[LED_COUNT];
		Arrays.fill(f, '0');
		f[EV_PWR_ON] = powerOn ? '1' : 'd';
		f[EV_PWR_TOGGLE] = powerOn ? '1' : 'd';
		f[EV_PWR_OFF] = powerOn ? 'd' : '1';
		f[EV_VOL_UP] = f[EV_VOL_DN] = powerOn ? 'd' : '0';
		f[EV_SCR_UP] = f[EV_SCR_DN] = 'd';
		for (int i = 0; i < SELECTIONS.length; i++) f[EV_SEL1 + i] = i == selection ? '1' : 'd';
		for (int i = 0; i <= VOL_MAX; i++) f[LED_VOL0 + i] = powerOn && i <= volume ? '1' : '0';
		return new String(f);
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	static class Conn {
		final Socket sock;
		InputStream in;
		OutputStream os;
		String nonce;
		String rsHeader;                 // RS-232 test command being built
		StringBuilder rsData = new StringBuilder();

		Conn(Socket s) { sock = s; }

		void run() {
			try {
				in = new BufferedInputStream(sock.getInputStream());
				os = new BufferedOutputStream(sock.getOutputStream());
				if (login()) stream();
			} catch (Exception e) {
				System.err.println("connection ended: " + e);
			} finally {
				synchronized (streams) { streams.remove(this); }
				try { sock.close(); } catch (IOException e) { }
			}
		}

		// HTTP part: 401 with a digest challenge, then 202 for the right digest response
		boolean login() throws Exception {
			for (;;) {
				String hdrs = readHeaders();
				if (hdrs == null) return false;
				String[] lines = hdrs.split("\r\n");
				if (!lines[0].startsWith("POST /webview ")) {
					respond("404 Not Found", "", "Not found");
					return false;
				}
				readLine();                                  // body "Key: data\r\n"
				String auth = null;
				for (String l : lines) if (l.startsWith("Authorization: Digest ")) auth = l.substring(22);
				if (auth == null) {
					challenge();
					continue;
				}
				if (!digestOk(auth)) {
					System.err.println("bad credentials");
					challenge();
					return false;
				}
				respond("202 Accepted", "", null);
				return true;
			}
		}

		void challenge() throws IOException {
			nonce = Long.toHexString(rnd.nextLong());
			respond("401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + SERIAL + "\", nonce=\"" + nonce
					+ "\", qop=\"auth\"\r\n", "<html><body>401 Unauthorized</body></html>");
		}

		boolean digestOk(String auth) throws Exception {
			Map<String, String> p = new HashMap<>();
			for (String part : auth.split(", ")) {
				int eq = part.indexOf('=');
				if (eq > 0) p.put(part.substring(0, eq), part.substring(eq + 1).replace("\"", ""));
			}
			if (!user.equals(p.get("username")) || !SERIAL.equals(p.get("realm")) || !Objects.equals(nonce, p.get("nonce")))
				return false;
			String ha1 = md5(user + ":" + SERIAL + ":" + pass);
			String ha2 = md5("POST:" + p.get("uri"));
			String want = md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
			return want.equals(p.get("response"));
		}

		void respond(String status, String extra, String body) throws IOException {
			StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + "\r\n");
			sb.append("Server: " + SERVER + "\r\n");
			sb.append("Set-Cookie: NRCREALM=" + SERIAL + "\r\n");
			sb.append("Set-Cookie: ROOMNAME=" + URLEncoder.encode(ROOM, "UTF-8") + "\r\n");
			sb.append("Connection: Keep-Alive\r\n").append(extra);
			if (body != null) sb.append("Content-Length: " + body.length() + "\r\n");
			sb.append("\r\n");
			if (body != null) sb.append(body);
			os.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			os.flush();
		}

		String readHeaders() throws IOException {
			StringBuilder sb = new StringBuilder();
			int ch;
			while ((ch = in.read()) != -1) {
				sb.append((char) ch);
				if (sb.length() >= 4 && sb.substring(sb.length() - 4).equals("\r\n\r\n")) return sb.toString();
			}
			return null;
		}

		String readLine() throws IOException {
			StringBuilder sb = new StringBuilder();
			int ch;
			while ((ch = in.read()) != -1) {
				sb.append((char) ch);
				if (ch == '\n') break;
			}
			return sb.toString();
		}

		// stream part: send the room, then read messages (0, len lo, len hi, group, class, payload)
		void stream() throws IOException {
			synchronized (streams) {
				streams.add(this);
				send('N', '0', ROOM);
				send('L', (char) LBL_ROOM, ROOM);
				send('L', (char) LBL_PWR, "Power");
				send('L', (char) LBL_VOL, "Volume");
				send('L', (char) LBL_SCR, "Screen");
				for (int i = 0; i < SELECTIONS.length; i++) send('L', (char) (LBL_SEL1 + i), SELECTIONS[i]);
				send('L', (char) LBL_SECTIONS, SECTIONS);
				send('F', '0', ledString());
				send('P', '0', String.valueOf(powerOn ? PWR_ON : PWR_OFF));
				send('S', '0', Integer.toString(selection));
			}
			for (;;) {
				int b = in.read();
				if (b == -1) return;
				if (b != 0) continue;                         // resync on the 0 start byte
				int len = in.read() | (in.read() << 8);
				int gc = in.read(), cc = in.read();
				if (len < 0 || gc < 0 || cc < 0) return;
				StringBuilder payload = new StringBuilder();
				for (int i = 0; i < len; i++) {
					int c = in.read();
					if (c == -1) return;
					payload.append((char) c);
				}
				out("rx " + (char) gc + (char) cc + " " + payload);
				if (!handle((char) gc, (char) cc, payload.toString())) return;
			}
		}

		boolean handle(char gc, char cc, String p) {
			if (gc == 'K' && cc == 'b' && p.length() == 3) {
				char st = p.charAt(2);
				if (st == 'd' || st == 's') key(Integer.parseInt(p.substring(0, 2), 16));
			} else if (gc == 'R' && cc == 'H') {
				rsHeader = p;
				rsData.setLength(0);
			} else if (gc == 'R' && cc == 'D') {
				rsData.append(p);
			} else if (gc == 'R' && cc == 'F' && rsHeader != null && rsHeader.length() >= 4) {
				StringBuilder bytes = new StringBuilder(rsHeader.substring(0, 4));   // node and port, 2 hex digits each
				for (int i = 0; i + 1 < rsData.length(); i += 2)
					bytes.append((char) Integer.parseInt(rsData.substring(i, i + 2), 16));
				send('R', '0', bytes.toString());
				rsHeader = null;
			} else if (gc == 'A' && cc == 'c') {
				return false;
			}
			return true;                                      // keep-alives and the rest: accepted
		}

		// a key press changes the room and every panel hears the new state
		static void key(int ev) {
			synchronized (streams) {
				boolean wasOn = powerOn;
				int wasSel = selection;
				if (ev == EV_PWR_ON) powerOn = true;
				else if (ev == EV_PWR_OFF) powerOn = false;
				else if (ev == EV_PWR_TOGGLE) powerOn = !powerOn;
				else if (ev == EV_VOL_UP && powerOn) volume = Math.min(VOL_MAX, volume + 1);
				else if (ev == EV_VOL_DN && powerOn) volume = Math.max(0, volume - 1);
				else if (ev >= EV_SEL1 && ev < EV_SEL1 + SELECTIONS.length) selection = ev - EV_SEL1;
				else return;
				String leds = ledString();
				for (Conn c : streams) {
					c.send('F', '0', leds);
					if (powerOn != wasOn) c.send('P', '0', String.valueOf(powerOn ? PWR_ON : PWR_OFF));
					if (selection != wasSel) c.send('S', '0', Integer.toString(selection));
				}
			}
		}

		void send(char gc, char cc, String payload) {
			synchronized (this) {
				try {
					os.write(0);
					os.write(payload.length() & 0xff);
					os.write(payload.length() >>> 8);
					os.write(gc);
					os.write(cc);
					for (int i = 0; i < payload.length(); i++) os.write(payload.charAt(i));
					os.flush();
				} catch (IOException e) {
					System.err.println("send failed: " + e);
				}
			}
		}
	}
}
