/*
 * Validates an identity number with a mod-23 control letter. Any value starting with X, Y or Z is
 * rejected. Otherwise the value must be 1 to 8 digits followed by the letter found at index
 * (number mod 23) in the fixed letter table. Case is ignored, and a null argument throws on the
 * first toUpperCase.
 */
package com.jalvetix.jalvetix.utils;

import android.annotation.SuppressLint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class DniValidator 
{  
	@SuppressLint("DefaultLocale")
	public static boolean isNifNie(String nif)
	{

		boolean ret=true;

		if (!nif.toUpperCase().startsWith("X") && !nif.toUpperCase().startsWith("Y") && !nif.toUpperCase().startsWith("Z")){
			String s = nif.toUpperCase();  
			int temp;
			temp =0;
			if(s.toUpperCase().startsWith("X")){
				temp =0;
			}
			if(s.toUpperCase().startsWith("Y")){
				temp=1;
			}
			if(s.toUpperCase().startsWith("Z")){
				temp=2;
			}

			if(s.toUpperCase().startsWith("X") || s.toUpperCase().startsWith("Y") || s.toUpperCase().startsWith("Z")){
				s=s.substring(1);
			}
			// Matching is done on the upper-cased text, so a lowercase control letter is accepted.
			Pattern nifPattern = Pattern.compile("(\\d{1,8})([TRWAGMYFPDXBNJZSQVHLCKE])");  
			Matcher m =  nifPattern.matcher(s);  
			if(m.matches()){  
				String letra = m.group(2);  
				String letras = "TRWAGMYFPDXBNJZSQVHLCKE";  
				int dni = Integer.parseInt(Integer.toString(temp)+m.group(1));  
				// Example: for "12345678Z", 12345678 mod 23 is 14, the table holds Z at index 14,
				// and the check passes.
				dni = dni % 23;  
				String reference = letras.substring(dni,dni+1);  
				if(reference.equalsIgnoreCase(letra)){  

				}   
				else{  
					ret=false;
				}  
			}else  
			{  
				ret=false;  

			}  
		}
		else{
			ret=false;
		}
		return ret;  
	}

}
