/*
 * Maps the default locale to one of two language codes and turns a country code into a display
 * name; it also holds a writable static country code that starts as "CN".
 */
package com.pd.util;

import java.util.Locale;

public class Local {
	public static String countryFromIp = "CN";
	public static String getLanguage(){
		String result = Locale.getDefault().toString();
		// Only zh_TW, zh_HK and zh_CN give "cn"; any other locale string, including one with a
		// script tag, gives "en".
		if(result.equals("zh_TW")||result.equals("zh_HK")||result.equals("zh_CN")){
			result = "cn";
		} else {
			result = "en";
		}
		return result;
	}
	
	public static String getCountryName(String country){
		// Matching ignores case, so "cn" and "CN" both give the Chinese name; a null country
		// matches no branch and is returned as null.
		if(Locale.CHINA.getCountry().equalsIgnoreCase(country)){
			return "中国";
		}else if(Locale.TAIWAN.getCountry().equalsIgnoreCase(country)){
			return "中國臺灣";
		}else if(Locale.US.getCountry().equalsIgnoreCase(country)){
			return "United States";
		}else if("PL".equalsIgnoreCase(country)){
			return "Polska";
		}else if(Locale.KOREA.getCountry().equalsIgnoreCase(country)){
			return "대한민국";
		}else if("IL".equalsIgnoreCase(country)){
			return "Israel";
		}else if(Locale.FRANCE.getCountry().equalsIgnoreCase(country)){
			return "France";
		}else if(Locale.GERMANY.getCountry().equalsIgnoreCase(country)){
			return "Deutschland";
		}else if(Locale.ITALY.getCountry().equalsIgnoreCase(country)){
			return "Italia";
		}else if(Locale.JAPAN.getCountry().equalsIgnoreCase(country)){
			return "日本";
		}else if(Locale.UK.getCountry().equalsIgnoreCase(country)){
			return "United Kingdom";
		}else if("global".equalsIgnoreCase(country)){
			return "Global";
		}else{
			// Codes without a branch come back unchanged, e.g. "BR" returns "BR".
			return country;
		}
	}
}
