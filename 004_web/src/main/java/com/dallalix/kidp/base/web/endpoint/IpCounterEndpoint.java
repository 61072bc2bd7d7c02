/*
 * Exposes the statistics as an actuator endpoint with id ipCounter: a read returns the
 * IP-to-Counter map held by the injected IpCounter, and a delete empties that map and replies
 * "success".
 */
package com.dallalix.kidp.base.web.endpoint;

import java.util.Map;

import org.springframework.boot.actuate.endpoint.annotation.DeleteOperation;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

@Endpoint(id = "ipCounter")
public class IpCounterEndpoint {
  private final IpCounter ipCounter;

  public IpCounterEndpoint(IpCounter ipCounter) {
    this.ipCounter = ipCounter;
  }

  @ReadOperation
  public Map invoke() {
    return this.ipCounter.getCountMap();
  }

  @DeleteOperation
  public String clear() {
    this.ipCounter.clear();
    return "success";
  }
}
