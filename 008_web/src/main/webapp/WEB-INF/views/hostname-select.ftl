<#import "layout.ftl" as layout/><#import "/spring.ftl" as spring/>
<@layout.page>
<#if userInfo??><p>${userInfo.username!}</p>
<#list userInfo.hosts as host>
<form method="post" action="${rc.contextPath}/security/PKI/restore"><input type="hidden" name="fqdn" value="${host}">${host} <button type="submit"><@spring.message "link.restore"/></button></form>
</#list></#if>
<form method="post" action="${rc.contextPath}/security/PKI">
<@layout.errors "certificateSignRequest.hostname"/>
<p><@spring.message "link.newHost"/> <@spring.formInput "certificateSignRequest.hostname"/>.${baseDomain} <button type="submit"><@spring.message "link.enrol"/></button></p>
</form>
</@layout.page>
