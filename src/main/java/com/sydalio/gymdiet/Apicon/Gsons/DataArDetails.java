package com.sydalio.gymdiet.Apicon.Gsons;

import java.util.ArrayList;

/**
 * A decrypted server answer: flag and msg, the lists dataa, datab and datac, and the paramX fields
 * of DataDetails that each endpoint fills.
 */
public class DataArDetails extends DataDetails {
    private Boolean flag;
    private String msg;
    private String data;
    private ArrayList<DataDetails> dataa;
    private ArrayList<DataDetails> datab;
    private ArrayList<DataDetails> datac;

    public Boolean getFlag() { return flag; }
    public void setFlag(Boolean flag) { this.flag = flag; }

    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }

    public ArrayList<DataDetails> getDataa() { return dataa; }
    public void setDataa(ArrayList<DataDetails> dataa) { this.dataa = dataa; }

    public ArrayList<DataDetails> getDatab() { return datab; }
    public void setDatab(ArrayList<DataDetails> datab) { this.datab = datab; }

    public ArrayList<DataDetails> getDatac() { return datac; }
    public void setDatac(ArrayList<DataDetails> datac) { this.datac = datac; }
}
