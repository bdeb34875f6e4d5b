import com.hp.ftpclient.FtpClient;
import com.hp.ftpclient.FtpMsgHandler;

/* Puts a local file, lists the folder and reads the file back.
 * Usage: FtpExample server user password file
 */
public class FtpExample {

	public static void main(String[] args) throws Exception {

		FtpMsgHandler printer = new FtpMsgHandler() {
			public void response_msg(String msg) {
				System.out.println(msg);
			}
		};
		// The last two flags are passive mode and binary transfer, as the tests name them.
		FtpClient ftp = new FtpClient(args[0], args[1], args[2], printer, true, true);
		// Only the last path element is used, so the upload lands in the current remote folder.
		String name = new java.io.File(args[3]).getName();
		ftp.put(args[3], name);
		String[] names = ftp.ls();
		for (int i = 0; i < names.length; ++i) {
			System.out.println("ls: " + names[i]);
		}
		System.out.print(ftp.view(name, "UTF-8"));
		ftp.close();
	}
}
