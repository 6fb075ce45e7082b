/*
 * Sends HTTP GET and POST requests through HttpURLConnection, and manages the certificates that
 * HTTPS connections trust. sendRequest builds a query string, a form-encoded or JSON body, or a
 * multipart body with files, then connects and returns the open connection without reading it.
 * Callers pass that connection to getHttpResponse, which reads the body and disconnects;
 * downloadFile does the same in one step and writes the bytes to a file. Certificate files live in
 * the inner data directory "sslCertFiles", named by type and a 14-digit timestamp.
 * getSelfSignedSSLContext merges bundled asset certificates, those stored files and the platform
 * CA store into the trust store that every HTTPS request uses.
 */
package jp.dranorel;

import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class HttpConnUtils {
	private static final String TAG = "HttpConnUtils";
	
	/**
	 * Read timeout in seconds used by the GET overloads and the shorter POST overloads;
	 * sendRequest multiplies it by 1000, so 60 becomes 60000 ms.
	 */
	public static final int GET_CONTENT_TIMEOUT = 60;	// 60秒
	
	public class ContentType {
		public static final String HEADER = "Content-Type";
		public static final String DEFAULT = "application/x-www-form-urlencoded";
		public static final String JSON= "application/json";
		/**
		 * Only a prefix: sendRequest appends the boundary it generates for each request.
		 */
		public static final String MULTIPART_WITH_BOUNDARY = "multipart/form-data; boundary=";
	}
	
	/**
	 * name() gives "GET" or "POST", which is passed straight to setRequestMethod.
	 */
	private enum Method {
		GET,
		POST
	}
	
	// 指定されたUrlへGETリクエストを行う
	public static HttpURLConnection sendGetRequest(String strUrl) {
		return sendGetRequest(strUrl, null);
	}
	
	public static HttpURLConnection sendGetRequest(String strUrl, Map<String, String> requestParams) {
		return sendGetRequest(strUrl, null, requestParams);
	}

	public static HttpURLConnection sendGetRequest(String strUrl, Map<String, String> requestHeaders, Map<String, String> requestParams) {
		return sendGetRequest(strUrl, requestHeaders, requestParams, null);
	}

	/**
	 * Every GET overload ends here, with a null content type and no files, since a GET request
	 * sends no body.
	 */
	public static HttpURLConnection sendGetRequest(
			String strUrl, 
			Map<String, String> requestHeaders, 
			Map<String, String> requestParams,
			HostnameVerifier hostnameVerifier) {
		
		return sendRequest(Method.GET, strUrl, null, requestHeaders, requestParams, null, GET_CONTENT_TIMEOUT, hostnameVerifier);
	}
	
	// 指定されたUrlへPOSTリクエストを行う
	public static HttpURLConnection sendPostRequest(String strUrl, String contentType, Map<String, String> requestParams) {
		return sendPostRequest(strUrl, contentType, null, requestParams);
	}
	
	public static HttpURLConnection sendPostRequest(String strUrl, String contentType,
			Map<String, String> requestHeaders, Map<String, String> requestParams) {
		return sendPostRequest(strUrl, contentType, requestHeaders, requestParams, null, GET_CONTENT_TIMEOUT);
	}	
	
	/**
	 * A non-empty requestFiles map switches the request to multipart/form-data, and contentType is
	 * then ignored.
	 */
	public static HttpURLConnection sendPostRequest(String strUrl, String contentType, 
			Map<String, String> requestHeaders, Map<String, String> requestParams, 
			Map<String, File> requestFiles, int contentTimeoutSec) {
		return sendPostRequest(strUrl, contentType, requestHeaders, requestParams, requestFiles, contentTimeoutSec, null);
	}
	
	public static HttpURLConnection sendPostRequest(String strUrl, String contentType, 
			Map<String, String> requestHeaders, Map<String, String> requestParams, 
			Map<String, File> requestFiles, int contentTimeoutSec, HostnameVerifier hostnameVerifier) {
		return sendRequest(Method.POST, strUrl, contentType, requestHeaders, requestParams, requestFiles, contentTimeoutSec, hostnameVerifier);
	}
	
	// 指定されたUrlに対するリクエストを行う
	private static HttpURLConnection sendRequest(Method method, String strUrl, String contentType, 
			Map<String, String> requestHeaders, Map<String, String> requestParams, 
			Map<String, File> requestFiles, int contentTimeoutSec, HostnameVerifier hostnameVerifier) {
		
		if (TextUtils.isEmpty(strUrl))
			return null;
		
		String requestString = null;
		if (requestParams != null) {
			// With JSON the whole map becomes one object, e.g. {"a":"1"}; any other content type,
			// including null, gives form encoding. GET passes null, so a query string is always
			// form-encoded.
			if (ContentType.JSON.equals(contentType)) {
				JSONObject jsonObj = new JSONObject(requestParams);
				requestString = jsonObj.toString();
			} else {
				StringBuilder builder = new StringBuilder();
				
				for (Map.Entry<String, String> entry : requestParams.entrySet()) {
					// Pairs are joined with "&" in map iteration order, with keys and values
					// URL-encoded as UTF-8. For example, {a=1, b=2} gives "a=1&b=2".
					if (builder.length() > 0)
						builder.append("&");
					
					builder.append(urlEncode(entry.getKey()))
							.append("=")
							.append(urlEncode(entry.getValue()));
				}
				requestString = builder.toString();
			}
		}
		
		// GET要求時はパラメタを付加する
		if (method == Method.GET && !TextUtils.isEmpty(requestString))
			strUrl = strUrl + "?" + requestString;

		// POST要求時に、対象ファイルが渡された場合は"multipart/form-data"
		boolean isMultiPart = (method == Method.POST && requestFiles != null && requestFiles.size() > 0);
		// MultiPartの各パートをセパレートする文字列を作成
		String boundary = "*****" + UUID.randomUUID().toString() + "*****";
		
		HttpURLConnection con = null;
		try {
			URL urlObj = new URL(strUrl);
			con = (HttpURLConnection)urlObj.openConnection();
			//HttpURLConnectionのやり取りの方を設定します。
			con.setRequestMethod(method.toString());	//POST or GET
			// The connect timeout is fixed at 30 seconds, whatever contentTimeoutSec is.
			con.setConnectTimeout(1000 * 30);			//接続に対するタイムアウトを設定します。
			con.setReadTimeout(1000 * contentTimeoutSec);	//読み取りに対するタイムアウトを設定します。
			
			// Caller headers are set first, so for POST the Content-Type set below replaces any
			// caller-supplied one.
			if (requestHeaders != null) {
				for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
					con.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			if (method == Method.POST) {
				con.setDoInput(true);
				con.setDoOutput(true);
				if (isMultiPart)
					con.setRequestProperty(ContentType.HEADER, ContentType.MULTIPART_WITH_BOUNDARY + boundary);
				else
					con.setRequestProperty(ContentType.HEADER, contentType);
				
			} else {
				con.setDoInput(true);
				con.setDoOutput(false);
			}

			// Every HTTPS request rebuilds the trust store through getSelfSignedSSLContext; the
			// default hostname verifier stays unless one is given.
			if (con instanceof HttpsURLConnection) {
				HttpsURLConnection sslCon = (HttpsURLConnection) con;
				sslCon.setSSLSocketFactory(getSelfSignedSSLContext(SslType.HTTPS).getSocketFactory());
				if (hostnameVerifier != null)
					sslCon.setHostnameVerifier(hostnameVerifier);
			}

			// The body is written after connect, through getOutputStream.
			con.connect();
			
			//POSTで接続して、かつパラメータもある場合は、送信データを設定します。
			if (method == Method.POST) {
				// Each text part, then each file part, opens with "--" plus the boundary. For a=1
				// the text part is "--B", "Content-Disposition: form-data; name=\"a\"",
				// "Content-Type: text/plain; charset=UTF-8", an empty line and "1", each ending in
				// CRLF.
				if (isMultiPart) {
					// multipart/form-data
					DataOutputStream dataOut = null;
					FileInputStream fin = null;
					StringBuilder sb = new StringBuilder();
					try {
						dataOut = new DataOutputStream((con.getOutputStream()));
						
						// setting parameters
						if (requestParams != null) {
							for (String key : requestParams.keySet()) {
								// The builder is shared by all parts, so it is cleared before each
								// one.
								sb.setLength(0);
								sb.append(TWO_HYPHENS).append(boundary).append(CRLF);
								sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(CRLF);
								sb.append("Content-Type: text/plain; charset=").append(ENCODE_UTF8).append(CRLF);
								sb.append(CRLF);
								sb.append(requestParams.get(key)).append(CRLF);
								
								// The text part is written as UTF-8 bytes.
								dataOut.write(sb.toString().getBytes(ENCODE_UTF8));
								dataOut.flush();
							}
						}
						
						//setting file
						byte[] buff = new byte[4096];
						int length;
						String fieldName;
						String fileName;
						// Each file part's header carries the field name, the file's own name and
						// a MIME type guessed from its extension, or application/octet-stream when
						// none is known.
						for (Iterator<String> iter = requestFiles.keySet().iterator(); iter.hasNext();) {
							fieldName = iter.next();
							fileName = requestFiles.get(fieldName).getName();
							sb.setLength(0);
							sb.append(TWO_HYPHENS).append(boundary).append(CRLF);
							sb.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; ");
							sb.append("filename=\"").append(fileName).append("\"").append(CRLF);
							String mimeType = URLConnection.guessContentTypeFromName(fileName);
							sb.append("Content-Type: ").append(mimeType != null ? mimeType : "application/octet-stream").append(CRLF);
							sb.append("Content-Transfer-Encoding: binary").append(CRLF);
							sb.append(CRLF);
								
							dataOut.writeBytes(sb.toString());
							dataOut.flush();

							// The file is streamed in 4096-byte chunks and closed in the finally
							// block even when a write fails.
							try {
								fin = new FileInputStream(requestFiles.get(fieldName));
								while ((length = fin.read(buff)) != -1) {
									dataOut.write(buff, 0, length);
									dataOut.flush();
								}
								
								// The CRLF ends the file data before the next boundary line.
								dataOut.writeBytes(CRLF);
								dataOut.flush();
							} finally {
								if (fin != null) {
									try {
										fin.close();
									} catch (Exception e) {}
									fin = null;
								}
							}
						}
						
						// last data
						sb.setLength(0);
						sb.append(CRLF);
						// The closing delimiter adds a trailing "--" after the boundary, which
						// ends the multipart body.
						sb.append(TWO_HYPHENS).append(boundary).append(TWO_HYPHENS).append(CRLF);
						
						dataOut.writeBytes(sb.toString());
						dataOut.flush();
					} finally {
						if (dataOut != null)
							dataOut.close();
					}
					
				} else if (!TextUtils.isEmpty(requestString)) {
					OutputStreamWriter out = null;
					try {
						out = new OutputStreamWriter(
								con.getOutputStream(), ENCODE_UTF8);
						out.write(requestString);
					} finally {
						if (out != null)
							out.close();
					}
				}
			}
		} catch (Exception e) {
			// Any failure, from a malformed URL to a failed write, is logged, the connection is
			// disconnected and null is returned, so callers cannot tell failures apart.
			LogUtils.put("SIP", "sendRequest(" + method + ")[" + strUrl + "] error: " + e);
			
			if (con != null)
				con.disconnect();
			return null;
		}
		
		return con;
	}
	
	/**
	 * 受信した HttpURLConnection から文字列を取得する
	 */
	public static String getHttpResponse(HttpURLConnection httpResp) {
		// A null connection gives null; in every other case a string is returned, empty when
		// reading fails before any line is read.
		if (httpResp == null)
			return null;
		
		StringBuilder readText = new StringBuilder();
		InputStream stream = null;
		InputStreamReader reader = null;
		BufferedReader br = null;
		try {
			// ステータスコードが200以外の場合
			int responseCode = httpResp.getResponseCode();
			// A non-200 response still has its error body read, so the caller gets text either way
			// and must check the status itself.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				LogUtils.put("SIP", "connection failed: " + httpResp.getURL() + " (code=" + responseCode + ")");
				stream = httpResp.getErrorStream();
			} else {
				stream = httpResp.getInputStream();
			}
			
			// The charset is taken from the Content-Type header. A name the reader
			// doesn't support throws, and the result is empty.
			String encode = getCharset(httpResp.getContentType());
			if (TextUtils.isEmpty(encode))
				encode = ENCODE_UTF8;
			// When no charset is given, UTF-8 is used.
			reader = new InputStreamReader(stream, encode);
			br = new BufferedReader(reader);
			String oneLine;
			// readLine drops the line breaks, so "a\nb" comes back as "ab".
			while ((oneLine = br.readLine()) != null) {
				readText.append(oneLine);
			}
		} catch (Exception e) {
			LogUtils.put("SIP", "get Response from stream failed: " + e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {}
			}
			// The connection is always disconnected here, so it cannot be read again afterwards.
			if (httpResp != null) {
				httpResp.disconnect();
			}
		}
		
		return readText.toString();
	}

	/**
	 * Returns true only when the status is 200 and the whole body has been copied to filePath; a
	 * non-200 status returns false before the file is opened.
	 */
	public static boolean downloadFile(String strUrl, String filePath) {
		HttpURLConnection httpResp = sendGetRequest(strUrl);
		if (httpResp == null)
			return false;
		
		InputStream stream = null;
		FileOutputStream fos = null;
		DataOutputStream out = null;
		try {
			// ステータスコードが200以外の場合
			if (httpResp.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			
			stream = httpResp.getInputStream();
			DataInputStream in = new DataInputStream(stream);
			fos = new FileOutputStream(filePath);
			out = new DataOutputStream(fos);
			
			byte[] buffer = new byte[4096];
			int readLen;
			while ((readLen = in.read(buffer)) != -1) {
				out.write(buffer, 0, readLen);
			}
			
			// The finally block still runs and closes the streams before true reaches the caller.
			return true;
		} catch (IOException e) {
			LogUtils.put("SIP", "download (" + strUrl + ") to (" + filePath + ") failed: " + e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {}
			}
			if (httpResp != null) {
				httpResp.disconnect();
			}
		}
		return false;
	}

	
	private static final String ENCODE_UTF8 = "UTF-8";
	private static final String CRLF = "\r\n";

	/**
	 * String.valueOf turns null into "null"; e.g. "a b&c" becomes "a+b%26c". If UTF-8 is not
	 * supported, the raw text is returned.
	 */
	private static String urlEncode(String s) {
		try {
			return URLEncoder.encode(String.valueOf(s), ENCODE_UTF8);
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(s);
		}
	}

	/**
	 * Returns the charset parameter, or null when there is none; e.g. "text/html;
	 * charset=\"Shift_JIS\"" gives Shift_JIS, since a quote, a semicolon or whitespace ends the
	 * name.
	 */
	private static String getCharset(String contentType) {
		if (contentType == null)
			return null;
		Matcher m = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
		return m.find() ? m.group(1) : null;
	}
	private static final String TWO_HYPHENS = "--";
	
	/**
	 * The type chooses the asset subdirectory, e.g. HTTPS maps to "sslCertFiles/https", and the
	 * lower-case prefix of stored certificate file names.
	 */
	public static enum SslType {
		SIPTLS,
		HTTPS;
		
		public String getCertificateDir() {
			return CERT_FILE_DIR + "/" + name().toLowerCase();
		}
	}
	
	private static final String CERT_FILE_DIR = "sslCertFiles";
	
	/**
	 * 証明書フォルダ上のファイルをリストする
	 */
	public static File[] getInnerCertFileList() {
		File dir = FileUtils.getInnerDataDir(CERT_FILE_DIR);
		return dir.listFiles();
	}
	
	/**
	 * 証明書ファイル名を生成する（種別-名前-日時.cert）
	 */
	public static String getCertFileNameFormat(SslType sslType, String certFileName, String dateTime) {
		return String.format("%1$s-%2$s-%3$s.cert",
				sslType.name().toLowerCase(), 
				certFileName, dateTime);
	}
	
	/**
	 * Deletes any file already at that name so the caller writes a fresh one; the new file itself
	 * is not created here.
	 */
	public static File createInnerCertFile(SslType sslType, String certFileName, String dateTime) {
		File parentDir = FileUtils.getInnerDataDir(CERT_FILE_DIR);
		String filename = getCertFileNameFormat(sslType, certFileName, dateTime);
		
		File file = new File(parentDir, filename);
		file.delete();
		return file;
	}
	
	/**
	 * Deletes certificate files whose names end in a 14-digit yyyyMMddHHmmss timestamp more than
	 * 604800000 ms (7 × 24 × 3600 × 1000) in the past; files without such a timestamp are kept.
	 */
	public static void deleteInnerExpiredCertFile() {
		File dir = FileUtils.getInnerDataDir(CERT_FILE_DIR);
		File[] files = dir.listFiles();
		
		// One Calendar in the default time zone is reused for every file, so each field,
		// milliseconds included, is set again for each match.
		Calendar expiredDate = Calendar.getInstance();
		Pattern ptn = Pattern.compile(".*-(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2}).cert");
		for (File file : files) {
			Matcher matcher = ptn.matcher(file.getName());
			if (matcher.matches()) {
				expiredDate.set(Calendar.YEAR, Integer.valueOf(matcher.group(1)));
				expiredDate.set(Calendar.MONTH, Integer.valueOf(matcher.group(2)) - 1);
				expiredDate.set(Calendar.DATE, Integer.valueOf(matcher.group(3)));
				expiredDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(matcher.group(4)));
				expiredDate.set(Calendar.MINUTE, Integer.valueOf(matcher.group(5)));
				expiredDate.set(Calendar.SECOND, Integer.valueOf(matcher.group(6)));
				expiredDate.set(Calendar.MILLISECOND, 0);
				
				// 7日以上前のファイルを削除する
				if (expiredDate.getTimeInMillis() < System.currentTimeMillis() - 604800000L) {
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Trusts the bundled asset certificates for the type, the stored files that match its name
	 * pattern and the platform CAs. Certificates that fail to load are logged and skipped; null is
	 * returned only when the store, the asset list, the trust manager or the context cannot be set
	 * up.
	 */
	public static SSLContext getSelfSignedSSLContext(final SslType sslType) {
		String strKeyStoreType = KeyStore.getDefaultType();
		CertificateFactory cf = null;
		KeyStore keyStore = null;
		
		try {
			cf = CertificateFactory.getInstance("X.509");
			keyStore = KeyStore.getInstance(strKeyStoreType);
			// Loading with null creates an empty key store that the loops below fill.
			keyStore.load(null, null);
		} catch (Exception e) {
			LogUtils.put("SIP", "initialize CertificateFactory/KeyStore error: " + e);
			return null;
		}
		
		AssetManager am = DranoRelApp.getInstance().getResources().getAssets();
		String[] certFiles;
				
		try {
			certFiles = am.list(sslType.getCertificateDir());
		} catch (Exception e) {
			LogUtils.put("SIP", "Can't get cert files: " + e);
			return null;
		}
		
		// Each asset certificate is stored under its file name as its alias.
		for (String crtName : certFiles) {
			Certificate crtObj = null;
			InputStream inputStream = null;
			try {
				inputStream = am.open(sslType.getCertificateDir() + "/" + crtName);
				crtObj = cf.generateCertificate(inputStream);
			} catch (Exception e) {
				LogUtils.put("SIP", "get Certificate error[" + crtName + "]: " + e);
				crtObj = null;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {}
				}
			}
			if (crtObj != null) {
				try {
					keyStore.setCertificateEntry(crtName, crtObj);
				} catch (KeyStoreException e) {
					LogUtils.put("SIP", "get KeyStore error[" + crtName + "]: " + e);
				}
			}
		}
		
		final File parentDir = FileUtils.getInnerDataDir(CERT_FILE_DIR);
		String[] localSSLCerts = parentDir.list(new FilenameFilter() {
			
			// For HTTPS the pattern is "https-.+-\d{14}.cert", so only files named through
			// getCertFileNameFormat with a 14-digit timestamp are loaded.
			private String format = getCertFileNameFormat(sslType, ".+", "\\d{14}");
			@Override
			public boolean accept(File dir, String filename) {
				return filename != null && filename.matches(format);
			}
		});
		
		LogUtils.put("SIP", "------- local SSL Cert: " + localSSLCerts.length);
		Certificate crtObj;
		for (String localCertFileName : localSSLCerts) {
			LogUtils.put("SIP", "********** load localSSLCert: " + localCertFileName);
			crtObj = null;
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(new File(parentDir, localCertFileName));
				crtObj = cf.generateCertificate(inputStream);
			} catch (Exception e) {
				LogUtils.put("SIP", "get Certificate error[" + localCertFileName + "]: " + e);
				crtObj = null;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {}
				}
			}
			if (crtObj != null) {
				try {
					keyStore.setCertificateEntry(localCertFileName, crtObj);
				} catch (KeyStoreException e) {
					LogUtils.put("SIP", "get KeyStore error[" + localCertFileName + "]: " + e);
				}
			}
		}
		
		// add default CAs
		try {
			// Platform CAs are added only under aliases not yet used, so a bundled or stored
			// certificate with the same alias takes precedence.
			KeyStore defCAKeyStore = KeyStore.getInstance("AndroidCAStore");
			if (defCAKeyStore != null) {
				defCAKeyStore.load(null, null);
				
				Certificate caCert;
				Enumeration<String> enumeration = defCAKeyStore.aliases();
				while (enumeration.hasMoreElements()) {
					final String alias = enumeration.nextElement();
					caCert = defCAKeyStore.getCertificate(alias);
					try {
						if (!keyStore.containsAlias(alias)) {
							keyStore.setCertificateEntry(alias, caCert);
						}
					} catch (Exception e) {
						LogUtils.put("SIP", "add default CA(" + alias + ") failed: " + e);
					}
				}
			}
		} catch (Exception e) {
			LogUtils.put("SIP", "add default CAs failed: " + e);
		}
		
		String strTrustManagerFactoryAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = null;
		try {
			tmf = TrustManagerFactory.getInstance(strTrustManagerFactoryAlgorithm);
			// The trust manager comes from the merged store, so a server's chain must reach one of
			// these certificates.
			tmf.init(keyStore);
		} catch (Exception e) {
			LogUtils.put("SIP", "get TrustManager error: " + e);
			return null;
		}
		
		// Create an SSLContext that uses our TrustManager
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			// No key managers are passed, so no client certificate is offered; a null random
			// source lets the provider choose its own.
			sslContext.init(null, tmf.getTrustManagers(), null);
		} catch (Exception e) {
			LogUtils.put("SIP", "get SSLContext error: " + e);
			return null;
		}
		
		return sslContext;
	}
}
