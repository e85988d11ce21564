/*
 * A placeholder LiteFlow node: process only logs the chain id and its own id at debug level and
 * never reads or changes the request data.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@LiteflowComponent(id = SubstitutionCmp.CMP_ID, name = SubstitutionCmp.CMP_NAME)
public class SubstitutionCmp extends NodeComponent {
    public static final String CMP_ID = "substitutionCmp";
    public static final String CMP_NAME = "替补组件";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();

        log.debug("chainId={} cmpId={}", chainId, CMP_ID);
    }
}
