/*
 * Collects consumer-group offsets for an actuator read operation. It first gathers distinct group
 * ids from the default and per-server Kafka properties. For each group it fetches the committed
 * offsets, then asks the shared admin client for the latest and earliest log offsets of those same
 * partitions. The three responses are joined per partition into KafkaTopicInfo rows, which are
 * keyed by group id.
 */
package com.dallalix.kidp.base.kafka.actuator;

import com.dallalix.kidp.base.kafka.KafkaAdminClient;
import com.dallalix.kidp.base.kafka.KafkaServersProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.requests.ListOffsetRequest;
import org.apache.kafka.common.requests.ListOffsetRequest.PartitionData;
import org.apache.kafka.common.requests.ListOffsetResponse;
import org.apache.kafka.common.requests.OffsetFetchResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.util.StringUtils;

/**
 * Exposed as the actuator endpoint "kafka-consumer", whose single read operation takes no
 * parameters.
 */
@Endpoint(id = "kafka-consumer")
public class KafkaConsumerEndpoint {

    private final static Logger log              = LoggerFactory.getLogger(KafkaConsumerEndpoint.class);

    @Autowired
    private KafkaAdminClient           kafkaAdminClient;

    @Autowired
    private KafkaProperties            kafkaProperties;

    @Autowired
    private KafkaServersProperties     kafkaServersProperties;

    @ReadOperation
    public Map<String, List<KafkaTopicInfo>> listOffset() {

        // A set, so a group id configured both as the default and for a server is queried only
        // once; StringUtils.isEmpty skips null or empty ids.
        Set<String> consumerGroups = new HashSet<>();
        if (!StringUtils.isEmpty(kafkaProperties.getConsumer().getGroupId())) {
            consumerGroups.add(kafkaProperties.getConsumer().getGroupId());
        }

        for (KafkaProperties properties : kafkaServersProperties.getServers().values()) {
            if (!StringUtils.isEmpty(properties.getConsumer().getGroupId())) {
                consumerGroups.add(properties.getConsumer().getGroupId());
            }
        }

        Map<String, List<KafkaTopicInfo>> consumerInfoMap = new HashMap<>();

        try {
            for (String groupId : consumerGroups) {
                List<KafkaTopicInfo> result = new ArrayList<>();
                OffsetFetchResponse response = kafkaAdminClient.offsetFetch(groupId);

                // The keys are exactly the committed partitions, so later lookups in both offset
                // responses use the same key set.
                Map<TopicPartition, PartitionData> data = new HashMap<>();
                //查询最新offset
                // Only partitions that the group has committed offsets for are queried.
                for (TopicPartition topicPartition : response.responseData().keySet()) {
                    PartitionData partitionData = new PartitionData(ListOffsetRequest.LATEST_TIMESTAMP, Optional.empty());
                    data.put(topicPartition, partitionData);
                }
                ListOffsetResponse latestOffset = kafkaAdminClient.listOffset(data);

                for (TopicPartition topicPartition : response.responseData().keySet()) {
                    // This reuses the same map and overwrites every key with the earliest timestamp,
                    // so the request holds no leftover latest entries.
                    PartitionData partitionData = new PartitionData(ListOffsetRequest.EARLIEST_TIMESTAMP, Optional.empty());
                    data.put(topicPartition, partitionData);
                }
                //查询最早offset
                ListOffsetResponse earliestOffset = kafkaAdminClient.listOffset(data);
                //封装结果
                for (TopicPartition topicPartition : response.responseData().keySet()) {
                    KafkaTopicInfo kafkaTopicInfo = new KafkaTopicInfo();
                    kafkaTopicInfo.setTopic(topicPartition.topic());
                    kafkaTopicInfo.setPartition(topicPartition.partition());
                    kafkaTopicInfo.setOffset(response.responseData().get(topicPartition).offset);
                    // Start and end come from the earliest and latest list-offset responses, while
                    // offset is the group's committed position.
                    kafkaTopicInfo.setStart(earliestOffset.responseData().get(topicPartition).offset);
                    kafkaTopicInfo.setEnd(latestOffset.responseData().get(topicPartition).offset);
                    // Lag is end minus the committed offset; for example, an end of 120 and a
                    // committed offset of 100 give a lag of 20.
                    kafkaTopicInfo.setLag(kafkaTopicInfo.getEnd() - kafkaTopicInfo.getOffset());
                    result.add(kafkaTopicInfo);
                }

                // A group with no committed partitions still gets an entry, holding an empty list.
                consumerInfoMap.put(groupId, result);

            }

        } catch (Exception e) {
            // Any exception stops the loop. Groups finished earlier stay in the map, the current
            // group and later ones are left out, and the caller gets no error.
            log.error("{}", e);
        }

        return consumerInfoMap;

    }

}
