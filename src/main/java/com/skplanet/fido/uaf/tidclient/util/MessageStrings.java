/*
 * Supplies the prompt, error and button texts for the password, fingerprint and registration
 * dialogs. Each getter starts from an English default and swaps in an escaped alternative string
 * when RpClient.isKoreaLanguage() returns true. The flag is read again on every call and nothing
 * is cached, so a language change shows up on the next call.
 */
package com.skplanet.fido.uaf.tidclient.util;

import com.skplanet.fido.uaf.tidclient.RpClient;

public class MessageStrings {

  public static String getCreatePasswordMessage() {
    String msg = "Please create a new FIDO password";
    
    boolean koLang = RpClient.isKoreaLanguage();

    if (koLang) {
      msg = "\uac04\ud3b8 \ube44\ubc00\ubc88\ud638\ub97c \uc785\ub825\ud574\uc8fc\uc138\uc694.";
    }

    return msg;
  }

  /**
   * count is inserted as the numerator over a fixed 5 in both texts, so for count 3 the English
   * text reads "(3/5)"; any int, such as 0 or 7, is printed unchanged.
   */
  public static String getPasswordMismatchMessage(int count) {
    String msg = "FIDO Password does not match. (" + count + "/5)\nPassword will be reset after 5 incorrect attempts\n";
	boolean koLang = RpClient.isKoreaLanguage();
    if (koLang) {
      msg = "\ube44\ubc00\ubc88\ud638\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. (" + count + "/5)\n5\ud68c \uc2e4\ud328 \uc2dc \ube44\ubc00\ubc88\ud638\uac00 \ucd08\uae30\ud654 \ub429\ub2c8\ub2e4.";
    }

    return msg;
  }

  /**
   * This is the password-specific limit message; getInputTrialExceededMessage is a separate text
   * that adds a retry-later line.
   */
  public static String getPasswordTrialExceededMessage() {
    String msg = "Password input trial is exceeded";
	boolean koLang = RpClient.isKoreaLanguage();
    if (koLang) {
      msg = "\ube44\ubc00\ubc88\ud638 \uc785\ub825 \ud69f\uc218\ub97c \ucd08\uacfc\ud558\uc600\uc2b5\ub2c8\ub2e4.";
    }

    return msg;
  }

  public static String getAuthResetMessage() {
    String msg = "In order to protect your information, FIDO authentication is reset. Please sign up again";
	boolean koLang = RpClient.isKoreaLanguage();
    if (koLang) {
      msg = "\uc548\uc804\ud55c \uc815\ubcf4\ubcf4\ud638\ub97c \uc704\ud574 \uc0dd\uccb4\uc778\uc99d\uc774 \ucd08\uae30\ud654\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \ud734\ub300\ud3f0 \ubcf8\uc778 \uc778\uc99d \ud6c4 \ub2e4\uc2dc \ub4f1\ub85d\ud574\uc8fc\uc138\uc694.";
    }

    return msg;
  }

  public static String getCancelRegistrationMessage() {
    String msg = "Are you sure to cancel registration?";
    boolean koLang = RpClient.isKoreaLanguage();
    if (koLang) {
      msg = "\uc0dd\uccb4\uc778\uc99d \ub4f1\ub85d\uc744 \ucde8\uc18c\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?";
    }

    return msg;
  }

  public static String getFingerprintPrompt() {
    String msg = "Please scan your fingerprint";
    boolean koLang = RpClient.isKoreaLanguage();
    if (koLang) {
      msg = "\ub4f1\ub85d\ub41c \uc9c0\ubb38\uc744 \uc778\uc2dd\ud574\uc8fc\uc138\uc694.";
    }

    return msg;
  }

  public static String getUsingPasswordLabel() {
    String msg = "Using FIDO password";
    boolean koLang = RpClient.isKoreaLanguage();
    if (koLang) {
      msg = "\uac04\ud3b8 \ube44\ubc00\ubc88\ud638\ub85c \uc778\uc99d";
    }

    return msg;
  }

  public static String getInputTrialExceededMessage() {
    String msg = "Input trial is exceeded.\nPlease try next time";
    boolean koLang = RpClient.isKoreaLanguage();
    if (koLang) {
      msg = "\uc9c0\ubb38 \uc778\uc99d \uc2dc\ub3c4 \ud69f\uc218\uac00 \ucd08\uacfc\ub418\uc5c8\uc2b5\ub2c8\ub2e4.\n\ub098\uc911\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694";
    }

    return msg;
  }

  /**
   * The button labels follow the same language switch as the messages, so a dialog built from
   * these getters shows one language throughout as long as the flag does not change between calls.
   */
  public static String getOkLabel() {
    String msg = "OK";
    boolean koLang = RpClient.isKoreaLanguage();
    if (koLang) {
      msg = "\ud655\uc778";
    }

    return msg;
  }

  public static String getCancelLabel() {
    String msg = "Cancel";
    boolean koLang = RpClient.isKoreaLanguage();
    if (koLang) {
      msg = "\ucde8\uc18c";
    }

    return msg;
  }
}
