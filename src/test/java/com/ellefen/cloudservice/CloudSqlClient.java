/*
 * Drives the SQL session routes over HTTP. Each public call supplies a Body; request serialises it
 * with StreamMessageWriter into a POST, or sends a GET when the Body is null, and read decodes the
 * binary answer into text lines. The fields carry state between calls. read stores each
 * SESSION_TOKEN in token, and request sends it back as Authorization, so login has to come before
 * the other routes. stmtId, options and the auth fields shape later requests. With follow set,
 * read fetches continuation chunks itself and counts them, so one call returns the whole answer.
 */
package com.ellefen.cloudservice;

import com.ellefen.cloud.message.ContinuationToken;
import com.ellefen.cloud.message.CurrentCatalogAttribute;
import com.ellefen.cloud.message.LoginRequest;
import com.ellefen.cloud.message.Message;
import com.ellefen.cloud.message.MessageElement;
import com.ellefen.cloud.message.MessageOutput;
import com.ellefen.cloud.message.RowCountHeader;
import com.ellefen.cloud.message.StreamMessageReader;
import com.ellefen.cloud.message.StreamMessageWriter;
import com.ellefen.cloud.message.TypeCodeMessage;
import com.ellefen.util.UtilTransliteratorForUTF8;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * A client of CloudSql's SQL session routes, for the tests and for runs by hand (in jshell): it
 * writes the requests with StreamMessageWriter and reads each answer with StreamMessageReader,
 * one line of text for each element, in README's layout ("CloudSql SQL sessions"). The session token
 * of the last login goes with each request (none before it).
 */
public final class CloudSqlClient {

	private final HttpClient http = HttpClient.newHttpClient();
	private final String base;
	/**
	 * Replaced by every SESSION_TOKEN that read decodes; while it is null, no Authorization header
	 * is sent.
	 */
	public String token;
	/** The login's execution properties (its extra info), for example "syncTimeout=1;fetchLimit=100". */
	public String options;
	/** The stmt_id of the next /execute (none while 0). */
	public int stmtId;
	/** Whether an answer's CONTINUATION is fetched with /continue (else it ends the answer as a line). */
	public boolean follow = true;
	/** The continuations fetched so far. */
	public int continuations;
	/** The authentication service a login names (X-DataDirect-AuthService); none when null. */
	public String authService;
	/** The token (OIDC) and options (SAML, PDC: the authOptions header) a login carries; none when null. */
	public String authToken;
	public String authOptions;

	/** A client of the server at this address, for example http://127.0.0.1:8080. */
	public CloudSqlClient(String server) {
		base = server + "/cloudservice/CloudSql";
	}

	/**
	 * Writes a request body into the message stream; send treats a null Body as a GET.
	 */
	interface Body {
		void write(MessageOutput out) throws IOException;
	}

	/** Signs in as a JDBC client (login flag 1) and keeps the session token of the answer. */
	public List<String> login(String user, String password, String dataSource) throws Exception {
		LoginRequest login = new LoginRequest();
		login.setVersion(Message.MESSAGE_VERSION);
		login.setUserID(user);
		login.setPassword(password);
		login.setDataSource(dataSource);
		login.setClientID("CloudSqlClient");
		login.setFlags(LoginRequest.FLAG_1);
		// A null authToken or options is passed on unchanged; the headers that go with a login
		// come from authService and authOptions in request.
		login.setAuthToken(authToken);
		login.setExtraInfo(options);
		return send("/login", login::writeTo);
	}

	/** One EXECUTE element for each statement. */
	public List<String> execute(String... sql) throws Exception {
		// All statements share one body and one END closes the list; for example, execute("A",
		// "B") writes EXECUTE A EXECUTE B END.
		return send(executePath(), out -> {
			for (String s : sql) {
				out.writeIntValue(MessageElement.EXECUTE);
				out.writeString(s);
			}
			out.writeIntValue(MessageElement.END);
		});
	}

	private String executePath() {
		// For example, stmtId 7 gives /execute?stmt_id=7, and 0 gives a bare /execute.
		return "/execute" + (stmtId == 0 ? "" : "?stmt_id=" + stmtId);
	}

	/**
	 * A PREPARED_EXECUTE element: the SQL, then each parameter as a java.sql.Types code and a
	 * value; a ContinuationToken as the value names the first chunk of an /upload.
	 */
	public List<String> prepared(String sql, Object... typesAndValues) throws Exception {
		return send(executePath(), out -> {
			out.writeIntValue(MessageElement.PREPARED_EXECUTE);
			out.writeString(sql);
			// The parameter count is half the number of varargs; for example, (Types.INTEGER, 5,
			// Types.VARCHAR, "x") sends 2.
			out.writeCompactInt(typesAndValues.length / 2);
			TypeCodeMessage type = new TypeCodeMessage();
			for (int i = 0; i < typesAndValues.length; i += 2) {
				type.setTypeCode((Integer) typesAndValues[i]);
				// For an uploaded value the token goes before the type code, the reverse of the
				// plain order below, and no value string follows.
				if (typesAndValues[i + 1] instanceof ContinuationToken upload) {
					upload.write(out);
					type.writeTo(out);
					continue;
				}
				type.writeTo(out);
				// Plain values travel as text through toString, and a null value is written as a
				// null string.
				out.writeString(typesAndValues[i + 1] == null ? null : typesAndValues[i + 1].toString());
			}
			out.writeIntValue(MessageElement.END);
		});
	}

	/** A transaction element: TxModeMessage, TransactionMessages.COMMIT or ROLLBACK, IsolationLevelMessage. */
	public List<String> transaction(MessageElement element) throws Exception {
		return send("/transaction", element::writeTo);
	}

	/** Sets the current catalog. */
	public List<String> catalog(String name) throws Exception {
		CurrentCatalogAttribute attribute = new CurrentCatalogAttribute(CurrentCatalogAttribute.CURRENT_CATALOG_ID);
		attribute.setStringValue(name);
		return send("/attribute", out -> {
			attribute.writeTo(out);
			out.writeIntValue(MessageElement.END);
		});
	}

	public List<String> logout() throws Exception {
		return send("/logout", null);
	}

	public List<String> removeSession() throws Exception {
		return send("/removesession", null);
	}

	public List<String> continuation(int execId, int streamId, int seqId) throws Exception {
		return send("/continue?exec_id=" + execId + "&stream_id=" + streamId + "&seq_id=" + seqId, null);
	}

	public List<String> cancel(int stmtId) throws Exception {
		return send("/cancel?stmt_id=" + stmtId, null);
	}

	/** Drops a stored stream (streamId above 0) or a whole execution. */
	public List<String> clear(int execId, int streamId) throws Exception {
		return send("/clear?exec_id=" + execId + "&stream_id=" + streamId, null);
	}

	/** Sends a part of a parameter value as a string; the answer names its chunk (and the next one when more). */
	public List<String> upload(int stmtId, int streamId, int seqId, boolean more, String part) throws Exception {
		// An upload answer must not be followed, because its CONTINUATION names the stored chunk
		// and has to come back as a line; the caller's follow setting is restored even when send
		// throws.
		boolean following = follow;
		follow = false;
		try {
			return send("/upload?stmt_id=" + stmtId + "&stream_id=" + streamId + "&seq_id=" + seqId + "&more=" + (more ? 1 : 0),
					out -> out.writeString(part));
		} finally {
			follow = following;
		}
	}

	/** POSTs the body (GETs without one) and reads the answer's elements. */
	private List<String> send(String path, Body body) throws Exception {
		return read(request(path, body));
	}

	/**
	 * Each header is added only when its field is set, and any status other than 200 becomes an
	 * IOException carrying the status and the body text.
	 */
	private byte[] request(String path, Body body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		if (token != null) {
			request.header("Authorization", token);
		}
		if (authService != null) {
			request.header("X-DataDirect-AuthService", authService);
		}
		if (authOptions != null) {
			request.header("authOptions", authOptions);
		}
		if (body == null) {
			request.GET();
		} else {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Both sides use the UTF-8 transliterator, so strings are encoded here the same way
			// read decodes them.
			StreamMessageWriter out = new StreamMessageWriter(new UtilTransliteratorForUTF8());
			out.setOutputStream(bytes);
			body.write(out);
			request.header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(bytes.toByteArray()));
		}
		HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() != 200) {
			throw new IOException(response.statusCode() + " " + new String(response.body()));
		}
		return response.body();
	}

	/**
	 * SESSION_TOKEN, DB_INFO, ERROR and WARNING (SQL state and text), RESULT_SET (label:type of
	 * each column, then a ROW line for each row), ROW_COUNT and PARAMETER_DESCRIPTIONS (types).
	 * A CONTINUATION is followed with /continue, whose answer goes on where this one stopped, or
	 * ends the answer as the line "CONTINUATION execution stream sequence".
	 */
	private List<String> read(byte[] body) throws Exception {
		StreamMessageReader in = new StreamMessageReader(new UtilTransliteratorForUTF8());
		in.setInputStream(new ByteArrayInputStream(body));
		List<String> lines = new ArrayList<>();
		int columns = 0;
		// Every element begins with an unsigned byte code, and the loop runs until the END code.
		for (int code = in.readUnsignedByte(); code != MessageElement.END; code = in.readUnsignedByte()) {
			if (code == MessageElement.CONTINUATION) {
				// Execution, stream and sequence ids, in the order the /continue query takes them.
				int[] chunk = {in.readCompactInt(), in.readCompactInt(), in.readCompactInt()};
				if (!follow) {
					lines.add("CONTINUATION " + chunk[0] + " " + chunk[1] + " " + chunk[2]);
					// When nothing is left in the body after the continuation, the loop stops here
					// instead of reading another code; otherwise it goes on with the remaining
					// elements.
					if (in.getInputStream().available() == 0) {
						break;
					}
					continue;
				}
				continuations++;
				// The reader is pointed at the next chunk's bytes, so the loop carries on as if
				// they followed in this body; columns keeps its value, so rows of a result set
				// split across chunks still decode.
				in.setInputStream(new ByteArrayInputStream(request("/continue?exec_id=" + chunk[0] + "&stream_id=" + chunk[1] + "&seq_id=" + chunk[2], null)));
				continue;
			}
			if (code == MessageElement.ROW) {
				// Each ROW reads one string per column of the last RESULT_SET, so it depends on
				// columns already being set; two columns give, for example, "ROW a, b", and a null
				// value prints as null.
				StringJoiner row = new StringJoiner(", ", "ROW ", "");
				for (int i = 0; i < columns; i++) {
					row.add(String.valueOf(in.readString()));
				}
				lines.add(row.toString());
				continue;
			}
			if (code == MessageElement.RESULT_SET_END) {
				continue;
			}
			// The label is the element's code name upper-cased, with spaces turned into
			// underscores.
			StringJoiner line = new StringJoiner(" ", MessageElement.getCodeName(code).toUpperCase().replace(' ', '_') + " ", "");
			switch (code) {
			case MessageElement.SESSION_TOKEN:
				// The token is kept for later requests and masked in the line, so the output does
				// not change from one session to the next.
				token = in.readString();
				line.add("<token>");
				break;
			case MessageElement.DB_INFO:
				for (int n = in.readCompactInt(); n > 0; n--) {
					line.add(in.readCompactInt() + "=" + in.readString());
				}
				break;
			case MessageElement.ERROR:
			case MessageElement.WARNING:
				String text = in.readString();
				// The wire order is text, an int, the SQL state, then three ints; the ints are
				// read only to keep the stream aligned, and the line shows the state before the
				// text.
				in.readCompactInt();
				line.add(in.readString()).add(text);
				in.readCompactInt();
				in.readCompactInt();
				in.readCompactInt();
				break;
			case MessageElement.ROW_COUNT:
				RowCountHeader count = new RowCountHeader();
				count.readHeader(in);
				line.add(String.valueOf(count.getRowCount()));
				break;
			case MessageElement.PARAMETER_DESCRIPTIONS:
				for (int n = in.readCompactInt(); n > 0; n--) {
					line.add(String.valueOf(readType(in)));
				}
				break;
			case MessageElement.RESULT_SET:
				RowCountHeader header = new RowCountHeader();
				header.readHeader(in);
				// The header's parameter count is the number of columns; each column brings a type
				// and then a label, shown as label:type.
				columns = header.getParamCount();
				for (int i = 0; i < columns; i++) {
					int type = readType(in);
					line.add(in.readString() + ":" + type);
				}
				break;
			default:
				throw new IOException("unknown element " + code);
			}
			// trim drops the trailing space left when an element added no values.
			lines.add(line.toString().trim());
		}
		return lines;
	}

	private static int readType(StreamMessageReader in) throws IOException {
		// The leading byte is skipped before TypeCodeMessage reads its own fields.
		in.readUnsignedByte();
		TypeCodeMessage type = new TypeCodeMessage();
		type.readFrom(in);
		return type.getTypeCode();
	}
}
