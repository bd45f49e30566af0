/*
 * Holds one account's login data and server result in plain fields, and derives a numeric
 * manufacture ID from a packaged raw resource. getManufactureId reads a 21-byte header from
 * R.raw.setup and accepts it only if its first 16 bytes match GUID and the next byte is zero. It
 * then reverses the last 4 bytes and XORs each with the final character of the auth code. The auth
 * code must be set through setAuthCode first; otherwise the ID is null.
 */
package com.netease.rpmms.login;

import android.content.Context;

import org.apache.commons.codec.binary.Hex;
import com.netease.rpmms16.R;

import java.io.IOException;
import java.io.InputStream;

public class AccountInfo
{

  static final String TAG = "AccountInfo0";
  /**
   * Expected first 16 bytes of the setup resource; readManufactureFile rejects any file whose
   * header differs from it in any byte.
   */
  static byte GUID[] = { -10, 86, -63, -59, 108, -67, 70, -64, -67, 55, -101,
      -27, 54, -56, -37, 0 };
  

  private String mEmail = null;
  private String mPassword = null;
  private boolean mIsCreateFlag = false;
  private boolean mAccountType = false;
  private String mNumber = null;
  private String mAuthcode = null;
  private int mErrorCode = 0;
  /**
   * Stays -1 until setAccountId is called, the same value AccountConfig.getAccountID returns when
   * no ID is stored.
   */
  private long mAccountId = -1;
  private String mErrorType;


  private String calManufacture(Context context)
  {
    byte[] manufactureDataBytes = readManufactureFile(context);
    String id =null;
    // Anything other than exactly 4 bytes, including a rejected or unreadable resource, gives a
    // null ID.
    if (manufactureDataBytes != null && manufactureDataBytes.length == 4){
      byte[] bs = new byte[4];
      // Reverses the byte order, e.g. 01 02 03 04 becomes 04 03 02 01, so the hex string reads the
      // bytes back to front.
      for (int i = 0; i < manufactureDataBytes.length; i++)
        bs[i] = manufactureDataBytes[manufactureDataBytes.length - i - 1];
      String manufactureData = new String(Hex.encodeHex(bs));
      if (manufactureData.length() % 2 != 0){
        id = null;
      }
      else{
        String authCode = getAuthCode();
        if ((authCode == null) || (authCode.length() < 1)){
          id = null;
        }
        else{
          // The key is the char code of the auth code's last character, e.g. '5' gives 0x35.
          int key = authCode.charAt(-1 + authCode.length());
          String[] manufactureDataStrings = new String[manufactureData
              .length() / 2];
          for (int i = 0; i < manufactureData.length() / 2; i++){
            // Each hex pair is XORed with the key. With key 0x35 the pair 04 gives 0x31, and
            // results below 0x10 are left-padded to two digits.
            String hexString = Integer.toHexString(key
                ^ Integer.decode(
                    "0x" + manufactureData.substring(i * 2, (i + 1) * 2))
                    .intValue());
            if (hexString.length() <= 1)
              hexString = "0" + hexString;
            manufactureDataStrings[i] = hexString;
          }
          String str4 = "";
          for (int i = 0; i < manufactureDataStrings.length; i++){
            if (manufactureDataStrings[i] == null)
              str4 = str4 + Integer.toHexString(key);
            else
              str4 = str4 + manufactureDataStrings[i];
          }
          // The joined hex is parsed as a long and returned in decimal. E.g. 04030201 with key
          // 0x35 gives 31363734, which is 825636660.
          id = Long.decode("0x" + str4).toString();
        }
      }
    }
    
    return id;
  }

  private static byte[] readManufactureFile(Context context)
  {
    byte[] result = null;
    InputStream manufactureStream = null;
    try
    {
      byte[] buffer = new byte[21];
      manufactureStream = context.getResources()
          .openRawResource(R.raw.setup);
      // available() must report all 21 bytes up front; a shorter stream gives null.
      if (manufactureStream != null && manufactureStream.available() >= 21){
        if (manufactureStream.read(buffer, 0, 21) != 21){
          manufactureStream.close();
          result = null;
        }
        else{
          byte[] guid = new byte[16];
          System.arraycopy(buffer, 0, guid, 0, 16);
          if (guid != null && guid.length == 16){
            for (int i = 0; i < GUID.length; i++){
              // Returning from inside the try still runs the finally block, which closes the
              // stream.
              if (GUID[i] != guid[i])
                return null;
            }
            // Byte 16 must be zero, and bytes 17 to 20 are the 4-byte payload handed to
            // calManufacture.
            if (buffer[16] != 0)
              return null;
            result = new byte[4];
            System.arraycopy(buffer, 17, result, 0, 4);
          }
        }
      }else if (manufactureStream != null)
        manufactureStream.close();
      else{
        result = null;
      }
    }
    catch (IOException e)
    {
      // An I/O error is printed and null is returned, because result is set only after the read
      // and header checks succeed.
      e.printStackTrace();
    }
    finally
    {
      if (manufactureStream != null)
      {
        try
        {
          manufactureStream.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    return result;
  }
  
  public boolean IsCreateFlag()
  {
    return mIsCreateFlag;
  }

  public long getAccountId()
  {
    return mAccountId;
  }

  public boolean getAccountType()
  {
    return mAccountType;
  }

  public String getAuthCode()
  {
    return mAuthcode;
  }

  public String getEmail()
  {
    return mEmail;
  }

  public int getErrorCode()
  {
    return mErrorCode;
  }

  public String getErrorType()
  {
    return mErrorType;
  }

  public String getManufactureId(Context context)
  {
    return calManufacture(context);
  }

  public String getNumber()
  {
    return mNumber;
  }

  public String getPassword()
  {
    return mPassword;
  }

  public void setAccountId(long accountId)
  {
    mAccountId = accountId;
  }

  public void setAccountType(boolean paramBoolean)
  {
    mAccountType = paramBoolean;
  }

  public void setAuthCode(String authCode)
  {
    mAuthcode = authCode;
  }

  public void setCreateFlag(boolean mailType)
  {
    mIsCreateFlag = mailType;
  }

  public void setEmail(String email)
  {
    mEmail = email;
  }

  public void setErrorCode(int errorType)
  {
    mErrorCode = errorType;
  }

  public void setErrorType(String errorType)
  {
    mErrorType = errorType;
  }

  public void setNumber(String number)
  {
    mNumber = number;
  }

  public void setPassword(String password)
  {
    mPassword = password;
  }
}
