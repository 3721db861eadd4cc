/*
 * Carries the data for one push request: the app name, key and secret handed to the AuthPair base,
 * plus a config key, data center, environment name and a push flag. A nested builder takes the
 * credentials up front, since the only constructor needs them, then fills the other fields through
 * chained setters.
 */
package com.priberix.admiral.client.buildin.pushtools;

import com.priberix.admiral.client.auth.AuthPair;

public class PushEvent extends AuthPair {

    private String configKey;


    /**
     * app所处的机房
     */
    private String dataCenter;

    /**
     * 环境 : local mid rd test prod df
     */
    private String pushEnv;

    /**
     * 数据中心推送控制，true 需要推送，false 不需要推送
     */
    private boolean needPush;


    public PushEvent(String appName, String appKey, String secretKey){
        super(appName,appKey,secretKey);
    }




    public String getConfigKey() {
        return configKey;
    }

    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    public String getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(String dataCenter) {
        this.dataCenter = dataCenter;
    }

    public String getPushEnv() {
        return pushEnv;
    }

    public void setPushEnv(String pushEnv) {
        this.pushEnv = pushEnv;
    }

    /**
     * Returns false until set, because the field is a primitive boolean.
     */
    public boolean isNeedPush() {
        return needPush;
    }

    public void setNeedPush(boolean needPush) {
        this.needPush = needPush;
    }

    /**
     * Creates its one event in the constructor; each setter writes straight to that event and
     * returns the builder so calls can be chained.
     */
    public static class Builder{
        private PushEvent obj;

        public Builder(String appName,String appKey,String secretKey){
            obj = new PushEvent(appName,appKey,secretKey);
        }


        public PushEvent.Builder setConfigKey(java.lang.String configKey) {
            obj.setConfigKey(configKey);
            return this;
        }


        public PushEvent.Builder setDataCenter(java.lang.String dataCenter) {
            obj.setDataCenter(dataCenter);
            return this;
        }

        public PushEvent.Builder setPushEnv(java.lang.String pushEnv) {
            obj.setPushEnv(pushEnv);
            return this;
        }
        public PushEvent.Builder setNeedPush(boolean needPush) {
            obj.setNeedPush(needPush);
            return this;
        }
        /**
         * Returns the instance the builder has been filling, not a new one, so a setter called
         * after build still changes the returned event and repeated build calls return the same
         * object.
         */
        public PushEvent build(){
            return obj;
        }
    }

    public static PushEvent.Builder builder(String appName,String appKey,String secretKey) {
        return new PushEvent.Builder(appName,appKey,secretKey);
    }

}
