/*
 * Keeps per-IP request statistics, where each add call updates a Counter holding call count,
 * total, maximum, minimum and average cost, plus a seven-bucket histogram of costs. Both add and
 * clear synchronize on the shared map itself. Once the map holds capacity entries it admits no new
 * IPs, but IPs already stored keep updating.
 */
package com.dallalix.kidp.base.web.endpoint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * @title: 根据IP统计次数和接口耗时的单对象
 **/
@Data
public class IpCounter {

  private final Map<String, Counter> countMap;

  private final int capacity;


  /**
   * 新增ip成功次数以及成功耗时
   */
  public void add(String ip, long cost) {
    synchronized (countMap) {
      // A new IP is admitted only while the map is below capacity; for example, with capacity 2
      // and two IPs stored, a third IP's calls are dropped while the first two still count.
      if (countMap.size() < this.capacity || countMap.containsKey(ip)) {
        Counter counter = countMap.getOrDefault(ip, new Counter());
        counter.add(cost);
        // The put stores a newly created Counter; for an existing IP it re-stores the same object.
        countMap.put(ip, counter);
      }
    }
  }


  /**
   * 清空map
   */
  public void clear() {
    synchronized (countMap) {
      countMap.clear();
    }
  }


  public IpCounter(int capacity) {
    this.capacity = capacity;
    this.countMap = new HashMap<>(capacity);
  }


  @Data
  private static class Counter {

    private Integer count;
    private Long sumCost;
    private Long maxCost;
    private Long minCost;
    private Float avgCost;
    private Long timestamp;
    private List<Group> groups;


    @Data
    private static class Group {
      private Long start;
      private Long end;
      private Integer count;

      Group(final Long start, final Long end, final Integer count) {
        this.start = start;
        this.end = end;
        this.count = count;
      }


      public static GroupBuilder builder() {
        return new GroupBuilder();
      }

      public static class GroupBuilder {
        private Long start;
        private Long end;
        private Integer count;

        GroupBuilder() {
        }


        public GroupBuilder start(final Long start) {
          this.start = start;
          return this;
        }

        public GroupBuilder end(final Long end) {
          this.end = end;
          return this;
        }

        public GroupBuilder count(final Integer count) {
          this.count = count;
          return this;
        }


        public Group build() {
          return new Group(start, end, count);
        }


        @Override
        public String toString() {
          return "IpCounter.Counter.Group.GroupBuilder(start=" + this.start + ", end=" + this.end + ", count=" + this.count + ")";
        }
      }
    }


    public Counter() {
      this.count = 0;
      this.maxCost = 0L;
      this.sumCost = 0L;
      // Starting the minimum at Long.MAX_VALUE lets the first cost below that value become the
      // minimum.
      this.minCost = Long.MAX_VALUE;
      this.avgCost = 0f;
      this.groups = new ArrayList<>(7);
      // Buckets are half-open decade ranges [start, end), so a cost of 0 or a negative cost lands
      // in no bucket.
      groups.add(Group.builder().start(1L).end(10L).count(0).build());
      groups.add(Group.builder().start(10L).end(100L).count(0).build());
      groups.add(Group.builder().start(100L).end(1000L).count(0).build());
      groups.add(Group.builder().start(1000L).end(10000L).count(0).build());
      groups.add(Group.builder().start(10000L).end(100000L).count(0).build());
      groups.add(Group.builder().start(100000L).end(1000000L).count(0).build());
      groups.add(Group.builder().start(1000000L).end(Long.MAX_VALUE).count(0).build());
    }

    public void add(long cost) {
      // Counting stops just below Integer.MAX_VALUE so count cannot overflow, and later calls then
      // change only the timestamp.
      if (this.count < Integer.MAX_VALUE - 1) {
        this.count += 1;
        sumCost = sumCost + cost;
        //刷新最大最小平均
        maxCost = maxCost < cost ? cost : maxCost;
        minCost = minCost > cost ? cost : minCost;
        // The average is rounded half-up to two decimals, so a sum of 25 over 3 calls gives 8.33.
        avgCost = BigDecimal.valueOf(sumCost).divide(BigDecimal.valueOf(this.count), 2, RoundingMode.HALF_UP).floatValue();
        //刷新分组
        groups.forEach(group -> {
          if (cost >= group.getStart() && cost < group.getEnd()) {
            group.setCount(group.getCount() + 1);
            // The return leaves only the lambda and the loop still runs on, but because the ranges
            // do not overlap, a cost such as 150 increments only the [100, 1000) bucket.
            return;
          }
        });
      }
      // The timestamp records the most recent call, even after counting has stopped.
      this.timestamp = System.currentTimeMillis();
    }


  }


}
