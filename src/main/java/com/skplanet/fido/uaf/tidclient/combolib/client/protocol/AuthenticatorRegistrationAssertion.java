package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.display.PngHeader;

import java.util.List;

/**
 * '등록인증기를 위한 기록'을 위한 정보를 관리하는 클래스. (변수명은 FIDO 규격을 따름.)
 */

public class AuthenticatorRegistrationAssertion {
    private String assertion;
    private String assertionScheme;
    private List<Extension> exts;
    /**
     * This is a list, while Transaction holds a single PngHeader under the same key name.
     */
    private List<PngHeader> tcDisplayPNGCharacteristics;
    /**
     * default constructor.
     */
    public AuthenticatorRegistrationAssertion() {
        super();
    }
    /**
     * @return the assertion
     */
    public String getAssertion() {
        return assertion;
    }
    /**
     * @return the assertionScheme
     */
    public String getAssertionScheme() {
        return assertionScheme;
    }
    /**
     * @return the exts
     */
    public List<Extension> getExts() {
        return exts;
    }
    /**
     * @return the tcDisplayPNGCharacteristics
     */
    public List<PngHeader> getTcDisplayPNGCharacteristics() {
        return tcDisplayPNGCharacteristics;
    }
    /**
     * @param assertion the assertion to set
     */
    public void setAssertion(String assertion) {
        this.assertion = assertion;
    }
    /**
     * @param assertionScheme the assertionScheme to set
     */
    public void setAssertionScheme(String assertionScheme) {
        this.assertionScheme = assertionScheme;
    }
    /**
     * @param exts the exts to set
     */
    public void setExts(List<Extension> exts) {
        this.exts = exts;
    }
    /**
     * @param tcDisplayPNGCharacteristics the tcDisplayPNGCharacteristics to set
     */
    public void setTcDisplayPNGCharacteristics(
            List<PngHeader> tcDisplayPNGCharacteristics) {
        this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
    }
}
