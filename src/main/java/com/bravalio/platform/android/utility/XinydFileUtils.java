/*
 * File helpers for a game SDK on Android: plain text read and write, lookup of files under app
 * storage, multipart HTTP upload, and MediaStore content URIs for images. The cached-article
 * methods all resolve the same path through getLocalFile before reading or writing with the text
 * helpers. uploadGameLogFile ties the pieces together on a worker thread: it merges a log folder
 * into one file, writes it with writeContentToFile, posts it through uploadFile, and reads the
 * batch reply. Much of it depends on shared static state in Constant (activity, gameID, deviceID,
 * backup URL, pending ping results), which must be set before any call.
 */
package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class XinydFileUtils {
	public static final String TAG = "XinydFileUtils";

	/**
	 * Writes content with FileWriter, which replaces any existing text and encodes with the
	 * platform default charset. A directory is only logged, and write errors are only printed, so
	 * the caller never learns of a failure.
	 */
	public static void writeContentToFile(File file, String content) {
		if (file.isDirectory()) {
			XinydUtils.logE("传入的file是文件夹，而不是文件");
			return;
		}
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(file);
			fileWriter.write(content);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.flush();
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sizes the buffer from available() and fills it with a single read, then decodes it as UTF-8.
	 * Any exception leaves the result as the empty string rather than null.
	 */
	public static String readContentFromFile(File file) {
		String content = "";
		try {
			FileInputStream is = new FileInputStream(file);
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);

			is.close();
			content = new String(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * The two parts are joined with no separator, so path must end with one, e.g. "/sdcard/logs/"
	 * + "a.txt". Returns null if either part is empty or no file exists there.
	 */
	public static File getFileFromPath(String path, String fileName) {
		XinydDebug.log(TAG, "try to get file", 1);
		File file = null;

		if (TextUtils.isEmpty(path) || TextUtils.isEmpty(fileName)) {
			return file;
		}

		String fileInSDCardPathString = path + fileName;
		XinydDebug.log(TAG, "search file in PATH:" + fileInSDCardPathString, 1);
		file = new File(fileInSDCardPathString);
		if (!file.exists()) {
			XinydDebug.log(TAG, "file not find!", 1);
			file = null;
		}

		return file;
	}

	/**
	 * Same as the five-argument form with the file type fixed to "log", so the part is sent as
	 * text/plain.
	 */
	public static String uploadFile(String path, File file, Map<String, String> params, String fileString) throws Exception {
		return uploadFile(path, file, params, fileString, "log");
	}
	/**
	 * Sends one multipart/form-data POST: one text part per params entry, then the file part named
	 * by fileString. It returns the response body, "param is empty" for missing arguments, or ""
	 * when any step throws, including an unsupported fileType, because the outer catch swallows
	 * it.
	 */
	public static String uploadFile(String path, File file, Map<String, String> params, String fileString, String fileType) throws Exception {
		String result = "";

		if (TextUtils.isEmpty(path) || file == null || TextUtils.isEmpty(fileString)) {
			result = "param is empty";
			return result;
		}

		// Missing device_id and game_id are added from Constant straight into the caller's map, so
		// the map keeps them after the call.
		if (params != null && !params.containsKey("device_id")) {
			params.put("device_id", Constant.deviceID);
		}

		if (params != null && !params.containsKey("game_id")) {
			params.put("game_id", String.valueOf(Constant.gameID));
		}

		final String BOUNDARY = UUID.randomUUID().toString();

		URL url;
		try {
			String LINE_END = "\r\n";
			// top
			StringBuffer sb = new StringBuffer();
			for (String key : params.keySet()) {
				sb.append("--" + BOUNDARY + LINE_END);
				sb.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
				sb.append(LINE_END);
				sb.append(params.get(key) + LINE_END);
			}

			sb.append("--" + BOUNDARY + LINE_END);
			sb.append("Content-Disposition: form-data; name=\"" + fileString + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
			// "image" sends image/png when the path ends in .png, whatever its case, and image/jpg
			// otherwise; any type other than "log" or "image" throws.
			switch(fileType) {
				case "log":
					sb.append("Content-Type: text/plain" + LINE_END);
					break;
				case "image": {
					String currentFileType = "image/jpg";
					try {
						if (file.getAbsolutePath().toLowerCase().endsWith(".png")) {
							currentFileType = "image/png";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					sb.append("Content-Type: " + currentFileType + LINE_END);
					break;
				}
				default:
					throw new IllegalArgumentException("not supported file type");
			}

			sb.append(LINE_END);
			byte[] headerInfo = sb.toString().getBytes("UTF-8");

			// bottom
			byte[] endInfo = ((LINE_END + "--" + BOUNDARY + "--" + LINE_END)).getBytes("UTF-8");

			// url
			url = new URL(path);
			XinydUtils.logE("upload file path: " + path);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// The length is known up front as header bytes plus file bytes plus trailer bytes,
			// e.g. 300 + 1000 + 42 = 1342, so the header text and trailer must not change after
			// this line.
			conn.setRequestProperty("Content-Length", String.valueOf(headerInfo.length + file.length() + endInfo.length));

			conn.setDoOutput(true);

			OutputStream out = conn.getOutputStream();

			InputStream in = new FileInputStream(file);

			out.write(headerInfo);

			int len;
			byte[] buf = new byte[1024];

			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.write(endInfo);

			in.close();
			out.close();

			// The error stream is read first only for logging; its exceptions are caught here so
			// the normal response below is still read.
			try {
				InputStream inputStream = conn.getErrorStream();
				String respString = XinydUtils.read(inputStream);
				XinydUtils.logE("uploadFile error response:" + respString);
			} catch(Exception e) {
				e.printStackTrace();
			}

			InputStream inputStream = conn.getInputStream();
			result = XinydUtils.read(inputStream);
			XinydUtils.logE("uploadFile response:" + result);
			XinydDebug.log(TAG, "upload file responseCode:" + conn.getResponseCode(), 1);
		} catch (Exception e) {
			XinydDebug.log(TAG, "upload file failed", -2);
			e.printStackTrace();
            Log.e(TAG, e.getMessage());
		}

		return result;
	}

	/**
	 * Prefers the app's external files directory for fileType and falls back to the internal files
	 * directory when that is null. The folder name is used, and created if needed, only when the
	 * fallback is taken; e.g. externally the result is <external>/Download/name.txt with no
	 * "Article" level, internally <files>/Article/name.txt. Null is returned only when no
	 * directory path could be found.
	 */
	public static File getLocalFile(String fileType, String folderNameInDownloadFolder, String fileName) {
		File dirFile = Constant.activity.getExternalFilesDir(fileType);
		File dataFilesDir = Constant.activity.getFilesDir();
		if (dirFile == null) {
			XinydUtils.logE("dirFile: " + dirFile);
			dirFile = dataFilesDir;
		}
		String dirPath = "";
		if (dirFile != null) {
			dirPath = dirFile.getAbsolutePath();
		}
		if (dataFilesDir != null && dirPath.equals(dataFilesDir.getAbsolutePath())) {
            dirPath += "/" + folderNameInDownloadFolder;
            final File newFile = new File(dirPath);
            if(!newFile.exists()) {
                newFile.mkdirs();
            }

            try {
                dirFile =  new File(dirPath + "/" + fileName);
                return dirFile;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		if (!TextUtils.isEmpty(dirPath)) {
            try {
                dirFile =  new File(dirPath + "/" + fileName);
                return dirFile;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return null;
	}
	
	public static boolean canFindArticleInLocal(String name) {
		File file = getLocalFile(Environment.DIRECTORY_DOWNLOADS, "Article", name + ".txt");
		return file.exists();
	}

	/**
	 * Any existing copy is deleted before the new content is written.
	 */
	public static void cacheDocumentContent(String name, String content) {
		try {
			File file = getLocalFile(Environment.DIRECTORY_DOWNLOADS, "Article", name + ".txt");
			XinydUtils.logE("write article in local path:" + file.getAbsolutePath());
			if (file.exists()) {
				file.delete();
			}

			writeContentToFile(file, content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns null when the cached file does not exist or a lookup throws; an unreadable file
	 * yields "" from readContentFromFile.
	 */
	public static String getContentFromFiles(String name) {
		try {
			File file = getLocalFile(Environment.DIRECTORY_DOWNLOADS, "Article", name + ".txt");
			XinydUtils.logE("write article in local path:" + file.getAbsolutePath());
			if (file.exists()) {
				return readContentFromFile(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		
	}

	/**
	 * Runs on a new thread, so the listener is called off the caller's thread. Only direct
	 * non-directory children of dirPath are merged, each as its name, a newline, then its content,
	 * in listFiles order.
	 */
	public static void uploadGameLogFile(final String playerID, final String dirPath, final Xinyd.OnUploadGameLogFileListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String logFolderPath = dirPath;
					XinydUtils.logE("logPath: " + logFolderPath);
					
					String uploadFilePath = Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + "log" + "_" + Constant.gameID + "_" +  Constant.deviceID + (TextUtils.isEmpty(playerID) ? "" : "_"+playerID) + ".log";
					HashMap<String, String> uploadLogFilesMaps = new HashMap<String, String>();

					JSONArray responseArray = new JSONArray();

					File folder = new File(logFolderPath);
					if (folder.exists()) {
						File[] folderFiles = folder.listFiles();
						// Returning here skips both the listener and the reset of pingResultArray
						// at the end of run.
						if (folderFiles.length == 0) {
							XinydUtils.logE("文件夹是空的!");
							return;
						}
						String stringToWrite = "";
						for (File f : folderFiles) {
							if (!f.isDirectory()) {
								XinydUtils.logE("文件:" + f.getAbsolutePath());

								String fileName = f.getName();
								stringToWrite += fileName + "\n";
								String fileContent = readContentFromFile(f);

								stringToWrite += fileContent;
							}
						}
						try {
							// keep only the last 200 KB once the collected logs exceed 201 KB
							if (stringToWrite.length() > 201 * 1024) {
								stringToWrite = stringToWrite.substring(stringToWrite.length() - 200 * 1024, stringToWrite.length());
							}
							File file = new File(uploadFilePath);
							XinydUtils.logE("uploadFile: " + file.getAbsolutePath());
							writeContentToFile(file, stringToWrite);

							JSONObject jsonObject = new JSONObject();
							JSONObject jsonObjectResponse = new JSONObject();
							jsonObjectResponse.put("game_id", Constant.gameID);
							jsonObjectResponse.put("device_id", Constant.deviceID);
							jsonObjectResponse.put("type", "game");
                            jsonObjectResponse.put("player_id", playerID);

							jsonObject.put("method", "upload_sdk_logs");
							jsonObject.put("params", jsonObjectResponse);

							// The batch holds the pending ping results first and the
							// upload_sdk_logs request last, which is why only the last reply
							// element is checked below.
							for (int i = 0; i < Constant.pingResultArray.length(); i++) {
								responseArray.put(Constant.pingResultArray.get(i));
							}
							responseArray.put(jsonObject);
							uploadLogFilesMaps.put("batch", responseArray.toString());

							String response = uploadFile(Constant.backupPlatformURL + "home_api/batch_request", file, uploadLogFilesMaps, "log_file");
							XinydUtils.logE("uploadGameLogFile res: " + response);

							// An upload failure returns "" or a non-JSON string, which makes this
							// parse throw and ends in the "unknown error" callback.
							JSONObject res = new JSONObject(response);
							JSONArray batchArray = res.optJSONArray("response");
							String responseKey = batchArray.get(batchArray.length() - 1).toString();

							JSONObject jsonLastObject = new JSONObject(responseKey);
							// Success requires an error field equal to 0; a missing field defaults
							// to -1 and counts as failure.
							if (jsonLastObject.optInt("error", -1) == 0) {

								if (listener != null) {
									listener.onSuccess();
								}
							} else {
								if (listener != null) {
									listener.onFailed(jsonLastObject.optString("error_description"));
								}
							}
						} catch (Exception e) {
							if (listener != null) {
								listener.onFailed("unknown error");
							}
						}
					} else {
						if (listener != null) {
							listener.onFailed("file is not exsit");
						}
					}
				} catch (Exception e) {
					if (listener != null) {
						listener.onFailed("unknown error");
					}
					e.printStackTrace();
				}
				// Clears the pending ping results after every attempt that gets this far,
				// successful or not.
				Constant.pingResultArray = new JSONArray();
			}
		}.start();
	}

	/**
	 * Looks up the image's row by file path in external MediaStore and builds its URI from the row
	 * id. If no row matches but the file exists, it inserts a new row and tries the insert once
	 * more when the first returns null. A file that does not exist gives null.
	 */
	public static Uri getImageContentUriFromExternal(File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = Constant.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[] {filePath}, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			Uri baseUri = Uri.parse("content://media/external/images/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				Uri uri = Constant.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					uri = Constant.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
				return uri;
			} else {
				return null;
			}
		}
	}
	/**
	 * Same lookup against internal MediaStore, but with a single insert attempt, so a failed
	 * insert returns null.
	 */
	public static Uri getImageContentUriFromInternal(File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = Constant.activity.getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[] {filePath}, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			Uri baseUri = Uri.parse("content://media/internal/images/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return Constant.activity.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}
}
