// Stand-in for the maker's platform AnnotatedStandardMBean: a StandardMBean with a description.
package com.calralia.management;

import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

public class AnnotatedStandardMBean extends StandardMBean {

    protected AnnotatedStandardMBean(final String description, final Class<?> mbeanInterface) throws NotCompliantMBeanException {
        super(mbeanInterface);
        m_description = description;
    }

    @Override
    protected String getDescription(final MBeanInfo info) {
        return m_description;
    }

    private final String m_description;
}
