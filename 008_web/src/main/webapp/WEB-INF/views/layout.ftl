<#import "/spring.ftl" as spring/>
<#macro page>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><@spring.message "console.title"/></title></head>
<body>
<#if ulocalesList??><p><#list ulocalesList as l><a href="?myLang=${l.language}">${l.getDisplayLanguage(l)}</a> </#list></p></#if>
<#nested>
</body>
</html>
</#macro>
<#macro menu>
<p><a href="${rc.contextPath}/1c"><@spring.message "menu.publications"/></a> |
<a href="${rc.contextPath}/link-auth"><@spring.message "menu.link"/></a> |
<a href="${rc.contextPath}/network-settings"><@spring.message "menu.network"/></a> |
<a href="${rc.contextPath}/file-manager"><@spring.message "menu.files"/></a> |
<a href="${rc.contextPath}/help"><@spring.message "menu.help"/></a></p>
</#macro>
<#-- the errors of a form object, bound by spring.bind -->
<#macro errors path>
<@spring.bind path/><#list spring.status.errorMessages as e><p class="error">${e}</p></#list>
</#macro>
