package com.talnolio.licensing;

import com.talnolio.javarebel.KeyBase;
import com.talnolio.javarebel.KeyParameters;

/**
 * The built-in public key (RSA 2048, X.509 encoding) that each log file's own key is encrypted
 * with. Its private half was discarded when the pair was made.
 */
public class LogKeyProvider {

  private static final String PUBLIC_KEY =
      "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqGNMT6b13a3OtmfwVKkntBXtILTV7D6OxsbIk+r5cbxjTdutOVDmiQ/rEaevAb4lguBmc60pu8BYROEQj8N0HSsq9Y5PMftKVGmR22wvYk1kT2URZgygC7un64EqaEcayMoL0cvEMllQ5tdYM04TF11LXvfl8v7+qmvHXSoo0PuRUgUa1wUIcacR8gE62nSkkOcmuOFzdKErwc9UOcUorrXSVnSPynWonVuqvDOfWWEaMSlx+O8dCfGqsiPu9GBBoZxnaw+leRpMzZPcJ4JiMZz5rMuax6LZmqoNY0RggVrDzOQ3/rJMcglUlL+tosp5RvTCyl0P10HFvEIixe+LYQIDAQAB";

  public static KeyBase getKey() {
    return new KeyParameters(java.util.Base64.getDecoder().decode(PUBLIC_KEY));
  }
}
