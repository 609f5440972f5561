package com.weldemex.kuozhi.model;

import java.util.ArrayList;

/**
 * Holds the certificate list. The list stays null until it is assigned.
 */
public class CertificateListResult {
    public ArrayList<Certificateitem> certificates;
}
