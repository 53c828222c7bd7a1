/*
 * Checked exception that carries a playlist error code; the generic default is replaced by the
 * code passed to either constructor.
 */
package com.player.zaltv.data.reader;

import com.player.zaltv.data.PlaylistError;

public class ProviderException
  extends Exception
{
  public int errorCode = PlaylistError.GENERIC_ERROR;
  
  public ProviderException(int errorCode)
  {
    this.errorCode = errorCode;
  }
  
  public ProviderException(Throwable cause, int errorCode)
  {
    super(cause);
    this.errorCode = errorCode;
  }
}
