/*
 * Pairs each validation constraint with the fully qualified name of its annotation class, which
 * the constructor fixes and getClassName returns unchanged.
 */
package com.dallalix.kidp.base.codegen.support;

public enum ValidationType {

    NotNull("javax.validation.constraints.NotNull"),
    Null("javax.validation.constraints.Null"),
    /**
     * NotBlank, Email, URL, NotEmpty, SafeHtml and Length name Hibernate Validator annotations;
     * the rest name javax.validation ones.
     */
    NotBlank("org.hibernate.validator.constraints.NotBlank"),
    Future("javax.validation.constraints.Future"),
    Past("javax.validation.constraints.Past"),
    Min("javax.validation.constraints.Min"),
    Max("javax.validation.constraints.Max"),
    Size("javax.validation.constraints.Size"),
    Digits("javax.validation.constraints.Digits"),
    Pattern("javax.validation.constraints.Pattern"),
    Email("org.hibernate.validator.constraints.Email"),
    URL("org.hibernate.validator.constraints.URL"),
    NotEmpty("org.hibernate.validator.constraints.NotEmpty"),
    SafeHtml("org.hibernate.validator.constraints.SafeHtml"),
    Length("org.hibernate.validator.constraints.Length");

    private String className;

    private ValidationType(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
