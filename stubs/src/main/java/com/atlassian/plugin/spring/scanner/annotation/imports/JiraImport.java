/* Stand-in for the host program (the plug-in framework's component scanner): an annotation that marks a component for the host. */
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface JiraImport {

    String value() default "";
}
