package com.zalmelin.library.zelle.mobile.sdk.model;

import java.util.List;

/**
 * One entry of the all-contacts answer, with short field names to keep the JSON small: first
 * name, last name, mobile numbers and emails.
 */
public class ContactOptimized {
    /**
     * Do not rename these fields: they are the JSON keys the page reads, as in
     * {"f":"Ann","l":"Lee","p":["222","111"],"e":[]}.
     */
    private String f;
    private String l;
    private List<String> p;
    private List<String> e;

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public List<String> getP() {
        return p;
    }

    public void setP(List<String> p) {
        this.p = p;
    }

    public List<String> getE() {
        return e;
    }

    public void setE(List<String> e) {
        this.e = e;
    }
}
