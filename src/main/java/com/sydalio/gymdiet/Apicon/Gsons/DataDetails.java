package com.sydalio.gymdiet.Apicon.Gsons;

/**
 * One entry of a server list (quote, ad entry, notification, visit, chat message, popup). Each
 * endpoint gives the paramX fields its own meaning.
 */
public class DataDetails {
    private String parama;
    private String paramb;
    private String paramc;
    private String paramd;
    private String parame;
    private String paramf;
    private String paramg;
    private String paramh;
    private String parami;
    private String paramj;
    private String paramk;
    private String paraml;
    private String paramm;
    private String paramn;
    private String paramo;
    private String paramp;
    private String paramq;
    private String paramr;
    private String params;
    private String paramt;
    private String paramu;
    private String paramv;
    private String paramw;
    private String paramx;
    private String paramy;
    private String paramz;
    private String paramaa;
    private String paramab;
    private String paramac;
    private String paramad;
    private String paramae;

    public String getParama() { return parama; }
    public void setParama(String parama) { this.parama = parama; }

    public String getParamb() { return paramb; }
    public void setParamb(String paramb) { this.paramb = paramb; }

    public String getParamc() { return paramc; }
    public void setParamc(String paramc) { this.paramc = paramc; }

    public String getParamd() { return paramd; }
    public void setParamd(String paramd) { this.paramd = paramd; }

    public String getParame() { return parame; }
    public void setParame(String parame) { this.parame = parame; }

    public String getParamf() { return paramf; }
    public void setParamf(String paramf) { this.paramf = paramf; }

    public String getParamg() { return paramg; }
    public void setParamg(String paramg) { this.paramg = paramg; }

    public String getParamh() { return paramh; }
    public void setParamh(String paramh) { this.paramh = paramh; }

    public String getParami() { return parami; }
    public void setParami(String parami) { this.parami = parami; }

    public String getParamj() { return paramj; }
    public void setParamj(String paramj) { this.paramj = paramj; }

    public String getParamk() { return paramk; }
    public void setParamk(String paramk) { this.paramk = paramk; }

    public String getParaml() { return paraml; }
    public void setParaml(String paraml) { this.paraml = paraml; }

    public String getParamm() { return paramm; }
    public void setParamm(String paramm) { this.paramm = paramm; }

    public String getParamn() { return paramn; }
    public void setParamn(String paramn) { this.paramn = paramn; }

    public String getParamo() { return paramo; }
    public void setParamo(String paramo) { this.paramo = paramo; }

    public String getParamp() { return paramp; }
    public void setParamp(String paramp) { this.paramp = paramp; }

    public String getParamq() { return paramq; }
    public void setParamq(String paramq) { this.paramq = paramq; }

    public String getParamr() { return paramr; }
    public void setParamr(String paramr) { this.paramr = paramr; }

    public String getParams() { return params; }
    public void setParams(String params) { this.params = params; }

    public String getParamt() { return paramt; }
    public void setParamt(String paramt) { this.paramt = paramt; }

    public String getParamu() { return paramu; }
    public void setParamu(String paramu) { this.paramu = paramu; }

    public String getParamv() { return paramv; }
    public void setParamv(String paramv) { this.paramv = paramv; }

    public String getParamw() { return paramw; }
    public void setParamw(String paramw) { this.paramw = paramw; }

    public String getParamx() { return paramx; }
    public void setParamx(String paramx) { this.paramx = paramx; }

    public String getParamy() { return paramy; }
    public void setParamy(String paramy) { this.paramy = paramy; }

    public String getParamz() { return paramz; }
    public void setParamz(String paramz) { this.paramz = paramz; }

    public String getParamaa() { return paramaa; }
    public void setParamaa(String paramaa) { this.paramaa = paramaa; }

    public String getParamab() { return paramab; }
    public void setParamab(String paramab) { this.paramab = paramab; }

    public String getParamac() { return paramac; }
    public void setParamac(String paramac) { this.paramac = paramac; }

    public String getParamad() { return paramad; }
    public void setParamad(String paramad) { this.paramad = paramad; }

    public String getParamae() { return paramae; }
    public void setParamae(String paramae) { this.paramae = paramae; }
}
