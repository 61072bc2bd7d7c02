/*
 * Holds the settings for one generated controller as five nullable strings: controller name,
 * mapping path, and the entity, DTO and VO class names. The setters return this, so a
 * configuration can be built in one chained expression. equals, hashCode and toString all cover
 * the same five fields.
 */
package com.dallalix.kidp.base.codegen.support;

public class ControllerConfiguration {

  private String controllerName;
  private String mappingPath;
  private String entityClass;
  private String dtoClass;
  private String voClass;

  public String getControllerName() {
    return controllerName;
  }

  public String getMappingPath() {
    return mappingPath;
  }

  public String getEntityClass() {
    return entityClass;
  }

  public String getDtoClass() {
    return dtoClass;
  }

  public String getVoClass() {
    return voClass;
  }

  /**
   * Each setter stores the value, null included, and returns this for chaining; the content is not
   * checked.
   */
  public ControllerConfiguration setControllerName(final String controllerName) {
    this.controllerName = controllerName;
    return this;
  }

  public ControllerConfiguration setMappingPath(final String mappingPath) {
    this.mappingPath = mappingPath;
    return this;
  }

  public ControllerConfiguration setEntityClass(final String entityClass) {
    this.entityClass = entityClass;
    return this;
  }

  public ControllerConfiguration setDtoClass(final String dtoClass) {
    this.dtoClass = dtoClass;
    return this;
  }

  public ControllerConfiguration setVoClass(final String voClass) {
    this.voClass = voClass;
    return this;
  }

  /**
   * Two configurations are equal when each of the five fields is equal, or null on both sides.
   * Calling canEqual on the other object lets a subclass refuse equality symmetrically.
   */
  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof ControllerConfiguration)) return false;
    ControllerConfiguration other = (ControllerConfiguration) o;
    if (!other.canEqual(this)) return false;
    Object this$controllerName = this.getControllerName();
    Object other$controllerName = other.getControllerName();
    if (this$controllerName == null ? other$controllerName != null : !this$controllerName.equals(other$controllerName))
      return false;
    Object this$mappingPath = this.getMappingPath();
    Object other$mappingPath = other.getMappingPath();
    if (this$mappingPath == null ? other$mappingPath != null : !this$mappingPath.equals(other$mappingPath))
      return false;
    Object this$entityClass = this.getEntityClass();
    Object other$entityClass = other.getEntityClass();
    if (this$entityClass == null ? other$entityClass != null : !this$entityClass.equals(other$entityClass))
      return false;
    Object this$dtoClass = this.getDtoClass();
    Object other$dtoClass = other.getDtoClass();
    if (this$dtoClass == null ? other$dtoClass != null : !this$dtoClass.equals(other$dtoClass))
      return false;
    Object this$voClass = this.getVoClass();
    Object other$voClass = other.getVoClass();
    if (this$voClass == null ? other$voClass != null : !this$voClass.equals(other$voClass))
      return false;
    return true;
  }

  /**
   * Matches any ControllerConfiguration, subclasses included; equals asks the other object, not
   * this one.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof ControllerConfiguration;
  }

  /**
   * Folds the fields in as result * 59 + part, with 43 for a null field. An empty configuration
   * gives 1*59+43 = 102, then 102*59+43 = 6061, and so on through the other three fields, with int
   * overflow wrapping.
   */
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    Object $controllerName = this.getControllerName();
    result = result * PRIME + ($controllerName == null ? 43 : $controllerName.hashCode());
    Object $mappingPath = this.getMappingPath();
    result = result * PRIME + ($mappingPath == null ? 43 : $mappingPath.hashCode());
    Object $entityClass = this.getEntityClass();
    result = result * PRIME + ($entityClass == null ? 43 : $entityClass.hashCode());
    Object $dtoClass = this.getDtoClass();
    result = result * PRIME + ($dtoClass == null ? 43 : $dtoClass.hashCode());
    Object $voClass = this.getVoClass();
    result = result * PRIME + ($voClass == null ? 43 : $voClass.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // Prints every field by name; unset values appear as null.
    return "ControllerConfiguration(" +
        "controllerName=" + this.getControllerName() +
        ", mappingPath=" + this.getMappingPath() +
        ", entityClass=" + this.getEntityClass() +
        ", dtoClass=" + this.getDtoClass() +
        ", voClass=" + this.getVoClass() +
        ")";
  }
}
