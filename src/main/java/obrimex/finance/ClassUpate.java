/*
 * Downloads a file from an HTTP address on a timer thread into the app's current storage folder.
 * It reports to ActHome whether the connection opened, each rise of the whole-number percentage,
 * and the end of the download. startDownFile must set the address before the task runs.
 * stopDownload ends the read loop early. install reads the file field that run sets, so it belongs
 * after notifyDownloadOver.
 */
package obrimex.finance;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimerTask;

/**
 * 下载新版本安装包到应用存储目录，经 ActHome 报告连接状态、进度和完成，然后交给系统安装
 */
public class ClassUpate extends TimerTask {
	private ActHome ah;
	private String address;
	private File file;
	/**
	 * This field is volatile because stopDownload is called from a thread other than the timer
	 * thread running the loop.
	 */
	private volatile boolean isStop = false;

	public ClassUpate(ActHome ah) {
		this.ah = ah;
	}

	public void startDownFile(String address) {
		this.address = address;
	}

	public void stopDownload() {
		isStop = true;
	}

	@Override
	public void run() {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(address).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(10000);
			// This is -1 when the server sends no length; the total > 0 test below then skips
			// progress reports.
			int total = con.getContentLength();
			InputStream is = con.getInputStream();
			// The local name is the part of the address after its last slash, so an address ending
			// in /a.apk is saved as a.apk.
			file = new File(SystemManager.getCurrentUsePath() + "/" + address.substring(address.lastIndexOf('/') + 1));
			FileOutputStream fos = new FileOutputStream(file);
			ah.notifyDownloadState(true);
			byte[] buf = new byte[4096];
			int len, done = 0, per = 0;
			while (!isStop && (len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
				done += len;
				// Long arithmetic keeps done * 100 within range. For example, 4096 of 100000 bytes
				// gives 4, and a report goes out only when that number grows.
				if (total > 0 && done * 100L / total > per) {
					per = (int) (done * 100L / total);
					ah.updateDownloadProgress(per);
				}
			}
			fos.close();
			is.close();
			// A stopped download ends without the completion call.
			if (!isStop)
				ah.notifyDownloadOver();
		} catch (Exception e) {
			e.printStackTrace();
			ah.notifyDownloadState(false);
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	public void install() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		ah.startActivity(intent);
	}
}
