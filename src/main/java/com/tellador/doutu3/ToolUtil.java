/*
 * Static helpers build fixed-width display strings, random identifiers and relative timestamps,
 * and change one record in a list kept in shared preferences. The methods share no state. Only
 * changeLocalDBOpenState touches storage: in one call it reads the whole "listdetail" string of
 * the "mydoutulist" preferences and writes it back.
 */
package com.tellador.doutu3;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class ToolUtil
{

	/**
	 * 修正定长显示，长度不够，右边用空格补齐；多余部分截取掉
	 * 
	 * @param str 待处理字符串
	 * @param len 长度限制
	 * @return 定长字符串
	 */
	public static String getFixLenStr(String str, int len)
	{
		// Pads on the right with spaces through a left-justified format width, so ("ab", 5) gives
		// "ab   "; a string of length len or more is cut, so ("abcdef", 4) gives "abcd". A null
		// str throws.
		if (str.length() < len)
			return String.format("%-" + len + "s", str);
		else
			return str.substring(0, len);
	}

	
	public static String getRand(){
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String rand = format.format(new Date());
		// Joins a 14-digit local timestamp, an underscore and the first 16 of the 32 hex digits of
		// a random UUID with its dashes removed.
		return rand + "_" + UUID.randomUUID().toString().replace("-","").substring(0,16);
	}
	
	public static String getRand(int len){
		// A UUID without dashes has 32 characters, so len must lie in 0..32 or substring throws.
		return UUID.randomUUID().toString().replace("-","").substring(0,len);
	}
	
	
	
	/**
	 * Picks a format by comparing date with three midnights. After today's midnight it gives
	 * "HH:mm". The two days before get 昨天 or 前天 in front. Older dates show month and day, and the
	 * year too when it differs from the current year.
	 */
	public static String getTime(Date date) {
        Calendar cal=Calendar.getInstance();
        cal.setTime(date);
        Date now = new Date();
        Calendar cal_now = Calendar.getInstance();
        cal_now.setTime(now);
        cal_now.set(Calendar.HOUR_OF_DAY, 0);
        cal_now.set(Calendar.MINUTE, 0);
        cal_now.set(Calendar.SECOND, 0);
        cal_now.set(Calendar.MILLISECOND, 0);
        // Computed before cal_now is moved back, so it compares against the current year.
        boolean isSameYear = cal.get(Calendar.YEAR) == cal_now.get(Calendar.YEAR);
        // after is strict, so a time exactly at today's midnight falls into the yesterday branch.
        if (cal.after(cal_now)) {
            SimpleDateFormat sdfHHmm = new SimpleDateFormat("HH:mm");
            return sdfHHmm.format(date);
        }
        cal_now.add(Calendar.DAY_OF_MONTH, -1);
        if (cal.after(cal_now)) {
            SimpleDateFormat sdfHHmm = new SimpleDateFormat("HH:mm");
            return "昨天 " + sdfHHmm.format(date);
        }
        // Take now at 15:00 and a date two days back at 10:00: it is before yesterday's midnight
        // but after the midnight a day earlier, so it gives "前天 10:00".
        cal_now.add(Calendar.DAY_OF_MONTH, -1);
        if (cal.after(cal_now)) {
            SimpleDateFormat sdfHHmm = new SimpleDateFormat("HH:mm");
            return "前天 " + sdfHHmm.format(date);
        }
        if (isSameYear) {
            SimpleDateFormat sdfMMddHHmm = new SimpleDateFormat("MM-dd HH:mm");
            return sdfMMddHHmm.format(date);
        }
        else {
            SimpleDateFormat sdfyyyyMMddHHmm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            return sdfyyyyMMddHHmm.format(date);
        }
}

	
	// 记录以"###"分隔，字段以">>>"分隔，第4个字段为打开状态
	public static int changeLocalDBOpenState(Context context,String id,String openState){
		 SharedPreferences sp = context.getSharedPreferences("mydoutulist", Context.MODE_PRIVATE);  
		 SharedPreferences.Editor editor = sp.edit(); 	 
		 String oldlistdetail = sp.getString("listdetail","");    
		 System.out.println("listdetail before change: " + oldlistdetail);
		 int isopen = 0;
		 
		 String listdetail = "";
		 
		 if(!"".equals(oldlistdetail)){	
			 String[] temoldlistdetail = oldlistdetail.split("###");
			 for (int i=0;i<temoldlistdetail.length;i++)
			 {
				String tempValue = temoldlistdetail[i];
				String[] olddata = tempValue.split(">>>"); 
				
				String newData =  "";
				// Every record whose first field equals id is rebuilt, so duplicate ids all change
				// and the returned value comes from the last one. A matching record needs at least
				// five fields or indexing throws, and fields after the fifth are dropped.
				if(id.equals(olddata[0])){
					System.out.println("isopen before: "+olddata[3]);
					System.out.println("isopen after: "+openState);
					// A non-numeric openState throws here and leaves the stored list unchanged. If no
					// id matches, 0 is returned.
					isopen = Integer.parseInt(openState);
					newData = olddata[0] + ">>>" + olddata[1] + ">>>" + olddata[2] + ">>>" + openState + ">>>" + olddata[4];
				}else{
					newData = temoldlistdetail[i];
				}
			 
				// Rejoins records with "###" in their original order; an empty stored string is
				// written back as "".
				if("".equals(listdetail))
					listdetail = newData;
				else
					listdetail = listdetail + "###" + newData;
		    }
		}
		 
		System.out.println("listdetail after change: " + listdetail);
		editor.putString("listdetail",listdetail);	
		// commit writes synchronously before the parsed state is returned.
		editor.commit();
		return isopen;
		 
	}
}
