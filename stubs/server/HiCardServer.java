/*
 * Stand-in for the app's speech server, which can't be had: it takes the app's uploads, scores
 * a practice recording from how much speech it holds (it does no speech recognition and can't
 * correct a voice), and serves what it stores. JDK only:
 *
 *     java stubs/server/HiCardServer.java <port> <folder>
 *
 * then start the app with -Dhicard.server=127.0.0.1:<port>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HiCardServer {

	private static final byte[] AMR_MAGIC = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
	/** AMR-NB frame sizes in bytes, header byte included, by frame type. */
	private static final int[] AMR_FRAME_BYTES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };
	/** Speech frames (20 ms each) that make a syllable score 100: 0.3 s. */
	private static final int FULL_SYLLABLE_FRAMES = 15;

	private final File folder;
	private final AtomicInteger joined = new AtomicInteger();

	public HiCardServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java HiCardServer.java <port> <folder>");
			System.exit(2);
		}
		File folder = new File(args[1]);
		folder.mkdirs();
		HiCardServer server = new HiCardServer(folder);
		HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		http.createContext("/", server::handle);
		http.start();
		System.out.println("HiCardServer on port " + http.getAddress().getPort() + ", folder " + folder);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			Matcher audio = Pattern.compile("/post_audiox([1-4])_amr\\.php").matcher(path);
			if ("GET".equals(method) && path.startsWith("/uploads/")) {
				File file = stored(path.substring("/uploads/".length()));
				if (file == null || !file.isFile()) {
					reply(exchange, 404, "Not found");
				} else {
					reply(exchange, 200, Files.readAllBytes(file.toPath()));
				}
			} else if (!"POST".equals(method)) {
				reply(exchange, 404, "Not found");
			} else if ("/post_name_amr.php".equals(path) || "/post_info_and.php".equals(path)) {
				Part part = parts(exchange).get("uploadedfile");
				if (part == null) {
					reply(exchange, 400, "uploadedfile missing");
				} else {
					store(part);
					reply(exchange, 200, "OK");
				}
			} else if ("/post3_NiHao_amr.php".equals(path)) {
				Map<String, Part> parts = parts(exchange);
				Part voice = parts.get("uploadedfile"), text = parts.get("uploadedfile2");
				if (voice == null || text == null) {
					reply(exchange, 400, "uploadedfile and uploadedfile2 wanted");
				} else {
					reply(exchange, 200, score(voice, text));
				}
			} else if (audio.matches()) {
				reply(exchange, 200, join(parts(exchange), Integer.parseInt(audio.group(1))) + "\n");
			} else {
				reply(exchange, 404, "Not found");
			}
		} catch (RuntimeException e) {
			reply(exchange, 400, String.valueOf(e.getMessage()));
		} finally {
			exchange.close();
		}
	}

	/** Stores the practice recording and its text, and answers one score per syllable. */
	private String score(Part voice, Part text) throws IOException {
		store(voice);
		store(text);
		List<String> syllables = new ArrayList<>();
		for (String line : new String(text.data, StandardCharsets.UTF_8).split("\r?\n")) {
			String last = line.substring(line.lastIndexOf('\\') + 1);
			Matcher m = Pattern.compile("[a-z]+[0-9]").matcher(last);
			while (m.find()) {
				syllables.add(m.group());
			}
		}
		int[] types = amrFrameTypes(voice.data);
		int speech = 0;
		for (int type : types) {
			if (type < 8) {
				speech++;
			}
		}
		StringBuilder scores = new StringBuilder();
		for (int i = 0; i < syllables.size(); i++) {
			int frames = speech / syllables.size() + (i < speech % syllables.size() ? 1 : 0);
			scores.append(i == 0 ? "" : " ").append(Math.min(100, 100 * frames / FULL_SYLLABLE_FRAMES));
		}
		// The stand-in can't correct speech or slow it down: both voices are the recording.
		write(voice.fileName + ".wav.amr", voice.data);
		write(voice.fileName + ".wav.ss.amr", voice.data);
		write(voice.fileName + ".grid1", textGrid(types.length * 0.02, syllables).getBytes(StandardCharsets.UTF_8));
		return scores.toString();
	}

	/** A Praat short TextGrid with one tier whose intervals share the length evenly. */
	private static String textGrid(double length, List<String> syllables) {
		StringBuilder grid = new StringBuilder();
		grid.append("File type = \"ooTextFile\"\nObject class = \"TextGrid\"\n\n0\n").append(length)
				.append("\n<exists>\n1\n\"IntervalTier\"\n\"syllables\"\n0\n").append(length).append('\n')
				.append(syllables.size()).append('\n');
		for (int i = 0; i < syllables.size(); i++) {
			grid.append(length * i / syllables.size()).append('\n').append(length * (i + 1) / syllables.size())
					.append("\n\"").append(syllables.get(i)).append("\"\n");
		}
		return grid.toString();
	}

	/** Joins uploadedfile, uploadedfile2 … uploadedfileN into one AMR file; answers its name. */
	private String join(Map<String, Part> parts, int count) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(AMR_MAGIC);
		for (int i = 1; i <= count; i++) {
			Part part = parts.get(i == 1 ? "uploadedfile" : "uploadedfile" + i);
			if (part == null) {
				throw new IllegalArgumentException("uploadedfile" + (i == 1 ? "" : i) + " missing");
			}
			int start = startsWith(part.data, AMR_MAGIC) ? AMR_MAGIC.length : 0;
			out.write(part.data, start, part.data.length - start);
		}
		String name = "practice-" + System.currentTimeMillis() + "-" + joined.incrementAndGet() + ".amr";
		write(name, out.toByteArray());
		return name;
	}

	private static int[] amrFrameTypes(byte[] data) {
		int pos = startsWith(data, AMR_MAGIC) ? AMR_MAGIC.length : 0;
		List<Integer> types = new ArrayList<>();
		while (pos < data.length) {
			int type = (data[pos] >> 3) & 0x0F;
			types.add(type);
			pos += AMR_FRAME_BYTES[type];
		}
		return types.stream().mapToInt(Integer::intValue).toArray();
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		if (data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	private static class Part {
		String fileName;
		byte[] data;
	}

	/**
	 * The parts of a multipart/form-data body by field name. A file name keeps only its base
	 * name, as one client sends its full path.
	 */
	private static Map<String, Part> parts(HttpExchange exchange) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!b.find()) {
			throw new IllegalArgumentException("not multipart/form-data");
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] delimiter = ("--" + b.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new LinkedHashMap<>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd > 0 && headersEnd < next) {
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
				if (name.find()) {
					Part part = new Part();
					String fileName = file.find() ? file.group(1) : name.group(1);
					part.fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
					int end = next;
					if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
						end -= 2;
					}
					part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, end));
					parts.put(name.group(1), part);
				}
			}
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private void store(Part part) throws IOException {
		if (stored(part.fileName) == null) {
			throw new IllegalArgumentException("bad file name");
		}
		write(part.fileName, part.data);
	}

	private void write(String name, byte[] data) throws IOException {
		Files.write(new File(folder, name).toPath(), data);
	}

	/** The stored file of that name, or null for a name that would leave the folder. */
	private File stored(String name) {
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
			return null;
		}
		return new File(folder, name);
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
	}
}
