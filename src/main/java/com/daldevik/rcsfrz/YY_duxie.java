/*
 * Saves and loads two binary records with Data streams, and reads them back field by field in
 * exactly the order they were written. The settings record holds the login name, password,
 * selection number, city, city ID and two flags from Activity_Main.MG, and is kept in the app's
 * private files. The guide record holds Guide_Activity's city ID, page ID and a length-prefixed
 * PNG of its image. It goes to a folder on external storage when that storage is not reported as
 * removed, and to private files otherwise. The stream fields are shared by every method, and each
 * method reassigns them.
 */
package com.daldevik.rcsfrz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import com.daldevik.Activity.Guide_Activity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

//去掉警告SD读写错误警告
@SuppressLint("SdCardPath")
public class YY_duxie {
	/**
	 * Prefixed to each file name, so the private settings file is "RCSFRZsettings.sm".
	 */
	String name = "RCSFRZ";
	FileOutputStream fos = null;
	FileInputStream fis = null;
	// DataOutputStream只能对应DataInputStream来读取数据
	DataOutputStream dos = null;
	DataInputStream dis = null;
	String wenjian_shezhi = "settings.sm";
	String wenjian_guide ="guide.sm";

	// 存储读写权限请求
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
	"android.permission.READ_EXTERNAL_STORAGE",
	"android.permission.WRITE_EXTERNAL_STORAGE"	};
	/**
	 * Only the write permission is checked, but both permissions are requested, with request code
	 * 1. The request is asynchronous, so callers continue whether or not it is granted.
	 */
	public static void verifyStoragePermissions(Activity activity) {
		try {
			int permission = ActivityCompat.checkSelfPermission(activity,
			"android.permission.WRITE_EXTERNAL_STORAGE");
			if (permission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
				REQUEST_EXTERNAL_STORAGE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void xieru_shezhi() {
		try {
			verifyStoragePermissions(Activity_Main.main_Activity);
			// 设置(含登录名和密码)存在应用私有目录
			// 第二个参数操作模式 // 1、Activity.MODE_PRIVATE：为默认操作模式，代表该文件是私有数据，只能被应用本身访问，在该模式下，写//
			// 入的内容会覆盖原文件的内容，如果想把新写入的内容追加到原文件中。可以使用Context.MODE_APPEND //
			// 2、Activity.MODE_APPEND：模式会检查文件是否存在，存在就往文件追加内容，否则就创建新文件。 //
			// 3、Activity.MODE_WORLD_READABLE：表示当前文件可以被其他应用读取。可用于外部读取资料 //
			// 4、Activity.MODE_WORLD_WRITEABLE：表示当前文件可以被其他应用写入 //
			// 用于外部写入资料
			fos = Activity_Main.main_Activity.openFileOutput(name+ wenjian_shezhi, Activity.MODE_PRIVATE);
			// Each writeUTF stores a two-byte length followed by modified UTF-8. A string longer
			// than 65535 encoded bytes throws an IOException, and the catch below only logs it.
			dos = new DataOutputStream(fos);
			dos.writeUTF(Activity_Main.MG.get_Login_name());// 登录名字
			dos.writeUTF(Activity_Main.MG.get_Login_Password());// 登录密码
			dos.writeInt(Activity_Main.MG.Select_n);// 选择序号
			dos.writeUTF(Activity_Main.MG.Select_city);// 选择城市
			dos.writeUTF(Activity_Main.MG.Select_city_id);// 选择城市ID
			dos.writeBoolean(Activity_Main.MG.CSI_Personnel);// 卫生保洁人员
			dos.writeBoolean(Activity_Main.MG.All_modules_b);// 全部模块
			MyLog.i("写入资料", "身份证号码:" + Activity_Main.MG.get_Login_name());
		} catch (FileNotFoundException e) {
			MyLog.i("文件储存" + wenjian_shezhi, "异常");
		} catch (IOException e) {
			MyLog.i("文件储存" + wenjian_shezhi, "异常");
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (dos != null) {
					dos.close();
				}
			} catch (IOException e) {
				MyLog.i("文件储存" + wenjian_shezhi, "异常");
			}
		}

	}

	/**
	 * If the file is missing, MG keeps its previous values. If the file is short, the fields read
	 * before the EOFException stay assigned and the rest keep their old values.
	 */
	public void duqu_shezhi() {
		try {
			// 设置存在应用私有目录
			fis = Activity_Main.main_Activity.openFileInput(name+ wenjian_shezhi);
			dis = new DataInputStream(fis);
			Activity_Main.MG.set_Login_name(dis.readUTF());
			Activity_Main.MG.set_Login_Password(dis.readUTF());
			Activity_Main.MG.Select_n = dis.readInt();
			Activity_Main.MG.Select_city = dis.readUTF();
			Activity_Main.MG.Select_city_id = dis.readUTF();
			Activity_Main.MG.CSI_Personnel = dis.readBoolean();
			Activity_Main.MG.All_modules_b = dis.readBoolean();
			MyLog.i("读取资料", "身份证号码:" + Activity_Main.MG.get_Login_name());

		} catch (FileNotFoundException e) {
			MyLog.i("文件读取" + wenjian_shezhi, "异常");
		} catch (IOException e) {
			MyLog.i("文件读取" + wenjian_shezhi, "异常");
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
				MyLog.i("文件读取" + wenjian_shezhi, "异常");
			}
		}

	}

	public void delete_shezhi() {
		MyLog.i("删除资料", "用户注销登录");
		// Only the private-storage copy is removed; the guide record is not affected.
		File file = new File(Activity_Main.main_Activity.getFilesDir(), name + wenjian_shezhi);
		// 路径为文件且存在则进行删除
		if (file.isFile() && file.exists()) {
			file.delete();
		}
	}
	
	public void xieru_guide() {
		try {
			verifyStoragePermissions(Activity_Main.main_Activity);
			// Any state other than MEDIA_REMOVED selects the external path. This test must stay
			// identical to the one in duqu_guide so that reading looks where writing went.
			if (Environment.getExternalStorageState() != null&&!Environment.getExternalStorageState().equals( Environment.MEDIA_REMOVED)) {
				// 存在sd卡
				File path = new File("/sdcard/andian/" + name + "/data");// 文件夹位置
				// 在path的下面建个文件,路径和文件名字
				File f = new File("/sdcard/andian/" + name + "/data/"+ wenjian_guide);
				// 如果这个文件夹不存在,则创建"文件夹"
				if (!path.exists()) {
					path.mkdirs();
				}
				// 如果这个文件不存在,则创建"文件"
				if (!f.exists()) {
					f.createNewFile();
				}
				// 创建文件
				fos = new FileOutputStream(f);
				// 第二个参数操作模式 // 1、Activity.MODE_PRIVATE：为默认操作模式，代表该文件是私有数据，只能被应用本身访问，在该模式下，写//
				// 入的内容会覆盖原文件的内容，如果想把新写入的内容追加到原文件中。可以使用Context.MODE_APPEND //
				// 2、Activity.MODE_APPEND：模式会检查文件是否存在，存在就往文件追加内容，否则就创建新文件。 //
				// 3、Activity.MODE_WORLD_READABLE：表示当前文件可以被其他应用读取。可用于外部读取资料 //
				// 4、Activity.MODE_WORLD_WRITEABLE：表示当前文件可以被其他应用写入 //
				// 用于外部写入资料

			} else {
				// 不存在sd卡
				fos = Activity_Main.main_Activity.openFileOutput(name+ wenjian_guide, Activity.MODE_PRIVATE);
			}
			dos = new DataOutputStream(fos);

			// Record layout: city ID, page ID, a 4-byte image length, then the image bytes. For
			// example, a 2048-byte PNG is written as the int 2048 followed by 2048 bytes.
			byte[] bt = Bitmap2Bytes(Guide_Activity.Boot_page_img_bt);
			
			dos.writeUTF(Guide_Activity.Boot_page_city_id);// 地区
			dos.writeUTF(Guide_Activity.Boot_page_id);// ID
			
			dos.writeInt(bt.length);// 图片长度
			dos.write(bt);// 图片数据
			MyLog.i("写入资料", "身份证号码:" + Activity_Main.MG.get_Login_name());
		} catch (FileNotFoundException e) {
			MyLog.i("文件储存" + wenjian_guide, "异常");
		} catch (IOException e) {
			MyLog.i("文件储存" + wenjian_guide, "异常");
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (dos != null) {
					dos.close();
				}
			} catch (IOException e) {
				MyLog.i("文件储存" + wenjian_guide, "异常");
			}
		}

	}
	
	public void duqu_guide() {
		try {
		//Environment.getExternalStorageState()的值是MEDIA_MOUNTED才表示有sd卡 
			boolean isHaveSDCard = false;
			// The same storage choice as xieru_guide. Here a missing folder or file returns early
			// and leaves every Guide_Activity field unchanged.
			if (Environment.getExternalStorageState() != null) {
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
					isHaveSDCard = true;
				}
			}

			if (isHaveSDCard) {
				// 说明存在sd卡
				File path = new File("/sdcard/andian/" + name + "/data");// 文件夹位置
				// 文件位置
				File f = new File("/sdcard/andian/" + name + "/data/"+ wenjian_guide);
				if (!path.exists()) {
					return;
				}
				// 如果这个文件不存在,则返回
				if (!f.exists()) {
					return;
				}
				// 读取文件
				fis = new FileInputStream(f);
			} else {
				// 不存在sd卡
				fis = Activity_Main.main_Activity.openFileInput(name+ wenjian_guide);
			}
			dis = new DataInputStream(fis);
			Guide_Activity.Boot_page_city_id=dis.readUTF();
			Guide_Activity.Boot_page_id = dis.readUTF();
			
			int length = dis.readInt(); 
			// The stored length sizes the buffer exactly. readFully either fills it or throws
			// EOFException, which the IOException branch below handles.
			byte[] bt = new byte[length];
			dis.readFully(bt);
			Guide_Activity.Boot_page_img_bt= Bytes2Bitmap(bt);
			
			MyLog.i("读取资料", "身份证号码:" + Activity_Main.MG.get_Login_name());

		} catch (FileNotFoundException e) {
			// Only the image is reset. The city ID and page ID may already hold values read from
			// this file.
			Guide_Activity.Boot_page_img_bt=null;
			MyLog.i("文件读取" + wenjian_guide, "异常");
		} catch (IOException e) {
			Guide_Activity.Boot_page_img_bt=null;
			MyLog.i("文件读取" + wenjian_guide, "异常");
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
				MyLog.i("文件读取" + wenjian_guide, "异常");
			}

		}

	}
	
	public void delete_guide() {
		MyLog.i("删除资料", "引导页");
		// Only the external-storage path is deleted, not the private-storage fallback that
		// xieru_guide uses when storage is removed.
		File file = new File("/sdcard/andian/" + name + "/data/"+ wenjian_guide);
		// 路径为文件且存在则进行删除
		if (file.isFile() && file.exists()) {
			file.delete();
		}
	}
	

	//Bitmap转byte
	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so Bytes2Bitmap gives back the same pixels.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	//Byte[]转Bitmap 
	//注意byte数组是否为空，为空时返回null
	public Bitmap Bytes2Bitmap(byte[] b) {
		// An empty array returns null. decodeByteArray also returns null for bytes it cannot
		// decode.
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} else {
			return null;
		}
	}
}
