/*
 * Holds the settings bound under spring.kafka.secondary: a map of named extra Kafka servers plus
 * options shared by all of them. SecondaryKafkaBeanConfiguration reads it to build beans for each
 * server. KafkaStartupPolicyListener reads startupPolicy, and KafkaListenerAspect reads
 * timeElapsed.
 */
package com.dallalix.kidp.base.kafka;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "spring.kafka.secondary")
public class KafkaServersProperties {

    /**
     * When true, KafkaListenerAspect logs each listener call's duration.
     */
    private boolean timeElapsed = true;

    /**
     * 300000 ms is five minutes; this and the next two values overwrite the matching consumer
     * properties of every secondary server, whatever that server's own settings say.
     */
    private int maxPollIntervalMs = 300000;

    /**
     * 10485760 bytes is 10 MiB per partition per fetch.
     */
    private int maxPartitionFetchBytes = 10485760;

    /**
     * 10000 ms is ten seconds.
     */
    private int sessionTimeoutMs = 10000;

    /**
     * Server names whose container factory is switched to batch mode; merged with the
     * comma-separated names in batchListener.
     */
    private List<String> batchListeners = new ArrayList<>();

    /**
     * Server names that get a transactional producer factory and a KafkaTransactionManager; merged
     * with transactionListener, split the same way.
     */
    private List<String> transactionListeners = new ArrayList<>();

    /**
     * Split on commas with no trimming, so "a, b" yields " b", which matches no server named b.
     */
    private String  batchListener;

    private String  transactionListener;

    /**
     * Any value other than DEFAULT makes the secondary containers start with autoStartup false,
     * leaving their start to a StartupPolicy bean.
     */
    private StartupPolicyEnum  startupPolicy = StartupPolicyEnum.DEFAULT ;

    public int getMaxPollIntervalMs() {
        return maxPollIntervalMs;
    }

    public int getMaxPartitionFetchBytes() {
        return maxPartitionFetchBytes;
    }

    public void setMaxPartitionFetchBytes(int maxPartitionFetchBytes) {
        this.maxPartitionFetchBytes = maxPartitionFetchBytes;
    }

    public void setMaxPollIntervalMs(int maxPollIntervalMs) {
        this.maxPollIntervalMs = maxPollIntervalMs;
    }

    public int getSessionTimeoutMs() {
        return sessionTimeoutMs;
    }

    public void setSessionTimeoutMs(int sessionTimeoutMs) {
        this.sessionTimeoutMs = sessionTimeoutMs;
    }

    public StartupPolicyEnum getStartupPolicy() {
        return startupPolicy;
    }

    public void setStartupPolicy(StartupPolicyEnum startupPolicy) {
        this.startupPolicy = startupPolicy;
    }

    public List<String> getBatchListeners() {
        return batchListeners;
    }

    public void setBatchListeners(List<String> batchListeners) {
        this.batchListeners = batchListeners;
    }

    public String getBatchListener() {
        return batchListener;
    }

    public void setBatchListener(String batchListener) {
        this.batchListener = batchListener;
    }

    public boolean isTimeElapsed() {
        return timeElapsed;
    }

    public void setTimeElapsed(boolean timeElapsed) {
        this.timeElapsed = timeElapsed;
    }

    /**
     * Keys become bean-name prefixes and transactional id prefixes; the default LinkedHashMap
     * keeps them in configuration order.
     */
    private Map<String, KafkaProperties> servers = new LinkedHashMap<>();

    public Map<String, KafkaProperties> getServers() {
        return servers;
    }

    public void setServers(Map<String, KafkaProperties> servers) {
        this.servers = servers;
    }

    public List<String> getTransactionListeners() {
        return transactionListeners;
    }

    public void setTransactionListeners(List<String> transactionListeners) {
        this.transactionListeners = transactionListeners;
    }

    public String getTransactionListener() {
        return transactionListener;
    }

    public void setTransactionListener(String transactionListener) {
        this.transactionListener = transactionListener;
    }
}
