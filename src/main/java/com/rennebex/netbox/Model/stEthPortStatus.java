package com.rennebex.netbox.Model;

/**
 * Status snapshot. The nested objects are created eagerly, while speed starts null.
 */
public class stEthPortStatus  {
      //structure for getting or setting
      public stEthPortConfig status= new stEthPortConfig();

    //XFP information
    public stEthXFP linkStatus = new stEthXFP();

    public  stLinkPartnerAdver Partner= new stLinkPartnerAdver() ;

    public  int port_id;

    public  eEthLineRate speed;
}
