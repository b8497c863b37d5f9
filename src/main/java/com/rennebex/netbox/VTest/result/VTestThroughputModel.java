/*
 * Holds four string values of a throughput result: overall, download, upload and a value stored as
 * et, all kept as given with no parsing. Bulider gathers the values, and build copies them into a
 * new model, so one builder can produce several models.
 */
package com.rennebex.netbox.VTest.result;

public class VTestThroughputModel {


    private String throughput;
    private String download;

    private String upload;

    private String et;

    public String getThroughput() {
        return throughput;
    }

    public void setThroughput(String throughput) {
        this.throughput = throughput;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public String getUpload() {
        return upload;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    public void setEt(String et) {
        this.et = et;
    }

    public String getEt() {
        return this.et;
    }

    /**
     * Setters return the builder for chaining, except setEt, which returns nothing and must be
     * called as its own statement.
     */
    public static class Bulider {

        private String throughput;

        private String download;

        private String upload;
        private String et;

        public Bulider setThroughput(String throughput) {
            this.throughput = throughput;
            return this;
        }

        public Bulider setDownload(String download) {
            this.download = download;
            return this;
        }

        public Bulider setUpload(String upload) {
            this.upload = upload;
            return this;
        }

        public void setEt(String et) {
            this.et = et;
        }

        /**
         * Any value never set stays null in the model.
         */
        public VTestThroughputModel build() {
            VTestThroughputModel model = new VTestThroughputModel();
            model.setThroughput(throughput);
            model.setDownload(download);
            model.setUpload(upload);
            model.setEt(et);

            return model;
        }

    }


}
