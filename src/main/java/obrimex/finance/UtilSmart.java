/*
 * Derives a 16-character uppercase code from a string by appending a fixed suffix, scrambling its
 * bytes in three passes and mapping bytes at fixed positions through convertByteToChar; trimStr
 * shortens display text.
 */
package obrimex.finance;

/**
 * 加密算法：将输入字符串附加固定后缀后进行混淆，返回长度为16的大写字符串（由字母与数字组成）
 * 
 */
public class UtilSmart {
	
	public static String getObriMexEncode(String inputStr){

		//使用SMARTW0RD算法对注册密码进行加密
		String str=inputStr+"smartw0rd";
		int i,j;
		char[] out=new char[16];
		byte[] be=str.getBytes();
		final int size=be.length;
		byte temp;
		for(i=0;i<size;i++){
			// A byte whose value mod size differs from its position is replaced by the byte at
			// index value mod size, which may already have been replaced earlier in this pass.
			if(be[i]%size!=i){
				be[i]=be[be[i]%size];
			}
		}//乱序
		
		out[2]=convertByteToChar(be[0]);
		out[1]=convertByteToChar(be[1]);
		out[4]=convertByteToChar(be[2]);
		out[0]=convertByteToChar(be[3]);
		for(i=0;i<size-1;i++){
			// Even bytes are moved to the end by shifting the rest left; i still advances, so the
			// byte shifted into position i is not tested.
			if(be[i]%2==0){
				temp=be[i];
				for(j=i+1;j<size;j++){
					be[j-1]=be[j];
				}
				be[size-1]=temp;
			}
		}
		out[3]=convertByteToChar(be[size-1]);
		
		out[7]=convertByteToChar(be[size-2]);
		out[5]=convertByteToChar(be[size-2-1]);
		
		out[12]=convertByteToChar(be[size-2-1-1]);
		out[13]=convertByteToChar(be[size-2-1-1-1]);
		for(i=0;i<size;i++){
			// Adds 5i/7 rounded down and wraps mod 128; for example, i=3 adds 15/7=2.
			be[i]=(byte)((be[i]+(i*2+i*3)/7)%128);
		}
		out[6]=convertByteToChar(be[1]);
		out[8]=convertByteToChar(be[size-1]);
		out[9]=convertByteToChar(be[2]);
		out[10]=convertByteToChar(be[size-2]);
		out[11]=convertByteToChar(be[3]);
		out[14]=convertByteToChar(be[size-3]);
		out[15]=convertByteToChar(be[4]);
		return (new String(out)).toUpperCase();
	}

	private static char convertByteToChar(byte be) {
		// Values below 48 become a digit, and values from 59 to 96 or above 123 become a lowercase
		// letter: 65 gives 97+65%26=110, 'n'. Other values pass through unchanged.
		if(be<48)
			return (char)(48+be%10);
		if(be>58&&be<97)
			return (char)(97+be%26);
		if(be>123)
			return (char)(97+be%26);
		return (char)be;
	}
	public static String trimStr(String text,int maxLen){
		// Cut text gets "..." appended, so the result can be maxLen+3 characters long.
		return (text.length()>maxLen)?(text.substring(0, maxLen)+"..."):text;
	}
}
