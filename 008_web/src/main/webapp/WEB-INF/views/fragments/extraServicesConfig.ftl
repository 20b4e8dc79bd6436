<#import "/spring.ftl" as spring/><#import "../layout.ftl" as layout/>
<form method="post" action="${rc.contextPath}/extraServices">
<@layout.errors "extraServicesConfig"/>
<#if extraServicesConfig.extraServices??><#list extraServicesConfig.extraServices?values as ls>
<p><label><input type="checkbox" name="extraServices[${ls.service?c}].active" value="true"<#if ls.active> checked</#if>> <@spring.message "service.name"/> ${ls.service?c}</label>
<#if ls.options??><#list ls.options?keys as opt> <label><input type="checkbox" name="extraServices[${ls.service?c}].options[${opt}]" value="true"<#if ls.options[opt]?is_boolean && ls.options[opt]> checked</#if>> ${opt}</label></#list></#if></p>
</#list></#if>
<p><button type="submit"><@spring.message "form.save"/></button></p>
</form>
