package com.beltetec.glasses.servicesdk.model;

import java.util.List;

/**
 * What NRServiceControl keeps of the glasses' fixed values for one SDK session.
 */
public class CacheModel {
    public String glassesSN;
    public String glassesID;
    public String customerSN;
    public String customerID;
    public String productWrapBoxSN;
    public String mcu;
    public String dp;
    public String dsp;
    public List<Integer> supportedDisplayMode;
}
