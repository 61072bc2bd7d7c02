/*
 * Describes one generated DTO: its name, source table, the list of fields it carries, per-field
 * validations and matchers keyed by field name, and two flags. A new instance starts with an empty
 * list, two empty maps, search off and dto on. Fluent setters replace whole values and return
 * this. equals, hashCode and toString cover all seven fields.
 */
package com.dallalix.kidp.base.codegen.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTOConfiguration {

  private String name;
  private String table;
  /**
   * Starts as an empty list rather than null, so callers can add to getFields() at once. The
   * getter returns this same list, so anything added through it changes the configuration itself.
   */
  private List<String> fields = new ArrayList<>();
  /**
   * Maps a field name to its list of validations. The getter hands out the live map, so entries
   * put through it are stored in this object.
   */
  private Map<String, List<FieldValidation>> validationMap = new HashMap<>();
  private Map<String, FieldMatcher> matcherMap = new HashMap<>();
  /**
   * search starts false and dto starts true; both flags take part in equals and hashCode.
   */
  private boolean search = false;
  private boolean dto = true;


  public String getName() {
    return this.name;
  }

  public String getTable() {
    return this.table;
  }

  public List<String> getFields() {
    return this.fields;
  }

  public Map<String, List<FieldValidation>> getValidationMap() {
    return this.validationMap;
  }

  public Map<String, FieldMatcher> getMatcherMap() {
    return this.matcherMap;
  }

  public boolean isSearch() {
    return this.search;
  }

  public boolean isDto() {
    return this.dto;
  }

  public DTOConfiguration setName(final String name) {
    this.name = name;
    return this;
  }

  public DTOConfiguration setTable(final String table) {
    this.table = table;
    return this;
  }

  /**
   * Stores the given list itself, not a copy, so later changes made by the caller show up here.
   * Passing null replaces the empty default with null, which equals and hashCode both handle.
   */
  public DTOConfiguration setFields(final List<String> fields) {
    this.fields = fields;
    return this;
  }

  public DTOConfiguration setValidationMap(final Map<String, List<FieldValidation>> validationMap) {
    this.validationMap = validationMap;
    return this;
  }

  public DTOConfiguration setMatcherMap(final Map<String, FieldMatcher> matcherMap) {
    this.matcherMap = matcherMap;
    return this;
  }

  public DTOConfiguration setSearch(final boolean search) {
    this.search = search;
    return this;
  }

  public DTOConfiguration setDto(final boolean dto) {
    this.dto = dto;
    return this;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof DTOConfiguration)) return false;
    DTOConfiguration other = (DTOConfiguration) o;
    if (!other.canEqual(this)) return false;
    // Compares the flags first, then name and table, then the list and the maps by their own
    // equals. As a result, field order in the list matters, while entry order in the maps does
    // not.
    if (this.isSearch() != other.isSearch()) return false;
    if (this.isDto() != other.isDto()) return false;
    Object this$name = this.getName();
    Object other$name = other.getName();
    if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
    Object this$table = this.getTable();
    Object other$table = other.getTable();
    if (this$table == null ? other$table != null : !this$table.equals(other$table)) return false;
    Object this$fields = this.getFields();
    Object other$fields = other.getFields();
    if (this$fields == null ? other$fields != null : !this$fields.equals(other$fields))
      return false;
    Object this$validationMap = this.getValidationMap();
    Object other$validationMap = other.getValidationMap();
    if (this$validationMap == null ? other$validationMap != null : !this$validationMap.equals(other$validationMap))
      return false;
    Object this$matcherMap = this.getMatcherMap();
    Object other$matcherMap = other.getMatcherMap();
    if (this$matcherMap == null ? other$matcherMap != null : !this$matcherMap.equals(other$matcherMap))
      return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof DTOConfiguration;
  }

  @Override
  public int hashCode() {
    // Uses the same 59-based folding, adding 79 for true, 97 for false and 43 for null. A fresh
    // instance gives 1*59+97 = 156 for search being false, then 156*59+79 = 9283 for dto being
    // true, before name, table and the collections are folded in.
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + (this.isSearch() ? 79 : 97);
    result = result * PRIME + (this.isDto() ? 79 : 97);
    Object $name = this.getName();
    result = result * PRIME + ($name == null ? 43 : $name.hashCode());
    Object $table = this.getTable();
    result = result * PRIME + ($table == null ? 43 : $table.hashCode());
    Object $fields = this.getFields();
    result = result * PRIME + ($fields == null ? 43 : $fields.hashCode());
    Object $validationMap = this.getValidationMap();
    result = result * PRIME + ($validationMap == null ? 43 : $validationMap.hashCode());
    Object $matcherMap = this.getMatcherMap();
    result = result * PRIME + ($matcherMap == null ? 43 : $matcherMap.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "DTOConfiguration(" +
        "name=" + this.getName() +
        ", table=" + this.getTable() +
        ", fields=" + this.getFields() +
        ", validationMap=" + this.getValidationMap() +
        ", matcherMap=" + this.getMatcherMap() +
        ", search=" + this.isSearch() +
        ", dto=" + this.isDto() +
        ")";
  }
}
