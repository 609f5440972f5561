package com.weldemex.kuozhi.model;

import java.util.ArrayList;

/**
 * Holds one page of the certificate list and the total on all pages. The list stays null until
 * it is assigned.
 */
public class CertificateListResult {
    public ArrayList<Certificateitem> certificates;
    public int total;
}
