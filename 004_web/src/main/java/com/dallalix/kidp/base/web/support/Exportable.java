/*
 * Fills an Excel template from the classpath using a JXLS context and writes the result to a
 * caller's stream; DEFAULT_TEMPLATE names one such template path.
 */
package com.dallalix.kidp.base.web.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jxls.common.Context;
import org.jxls.util.JxlsHelper;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public interface Exportable {

    String DEFAULT_TEMPLATE = "export/default.xlsx";

    default void export(String classpath, Context context, OutputStream outputStream) throws IOException {
        Resource resource = new ClassPathResource(classpath);
        // Only the template stream is closed here; the output stream stays open for the caller. A
        // missing template fails with an IOException.
        try (InputStream inputStream = resource.getInputStream()){
            JxlsHelper.getInstance().processTemplate(inputStream, outputStream, context);
        }
    }

}
