<#import "layout.ftl" as layout/><#import "/spring.ftl" as spring/>
<@layout.page>
<p><@spring.message "accessDenied.text"/></p>
<p><a href="${rc.contextPath}/login"><@spring.message "login.submit"/></a></p>
</@layout.page>
