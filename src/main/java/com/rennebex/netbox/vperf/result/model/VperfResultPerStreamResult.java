/*
 * Serializable holder for per-stream results: lists of graph and expected-value StreamGraphs with
 * a stream count, and the raw client result arrays. Each constructor sets only the fields it
 * takes, leaving the others null or zero.
 */
package com.rennebex.netbox.vperf.result.model;

import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;

import java.io.Serializable;
import java.util.List;

public class VperfResultPerStreamResult implements Serializable {
    public List<StreamGraph> graphs;
    public List<StreamGraph> expecteds;
    public int streamNum;
    /**
     * Package-private, unlike the other fields, so code outside this package must read it through
     * getPerResults.
     */
    List<NetboxMsgVPerf.proto_ethVPerfClientResultArray> perResults;

    /**
     * Leaves every list null and streamNum at zero.
     */
    public VperfResultPerStreamResult() {
    }

    public VperfResultPerStreamResult(List<NetboxMsgVPerf.proto_ethVPerfClientResultArray> perResults) {
        this.perResults = perResults;
    }

    public VperfResultPerStreamResult(List<StreamGraph> graphs, List<StreamGraph> expecteds, int streamNum) {
        this.graphs = graphs;
        this.expecteds = expecteds;
        this.streamNum = streamNum;
    }

    public VperfResultPerStreamResult(List<StreamGraph> graphs, List<StreamGraph> expecteds, int streamNum, List<NetboxMsgVPerf.proto_ethVPerfClientResultArray> perResults) {
        this.graphs = graphs;
        this.expecteds = expecteds;
        this.streamNum = streamNum;
        this.perResults = perResults;
    }

    public List<StreamGraph> getGraphs() {
        return graphs;
    }

    public List<StreamGraph> getExpecteds() {
        return expecteds;
    }

    public int getStreamNum() {
        return streamNum;
    }

    public List<NetboxMsgVPerf.proto_ethVPerfClientResultArray> getPerResults() {
        return perResults;
    }
}
