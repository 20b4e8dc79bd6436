<#import "/spring.ftl" as spring/>
<form method="post" action="${rc.contextPath}/linkService">
<#if rc.getErrors("extraService")??><#list rc.getErrors("extraService").allErrors as e><p class="error">${rc.getMessage(e)}</p></#list></#if>
<input type="hidden" name="service" value="${extraService.service?c}">
<p><@spring.message "service.name"/> ${extraService.service?c}<#if extraService.active>: ${extraService.requestedHostname!}:${extraService.requestedPort?c} &rarr; ${extraService.forwardedAddress!}</#if></p>
<p><@spring.message "service.port"/> <input name="requestedPort" value="${extraService.requestedPort?c}">
<@spring.message "service.address"/> <input name="forwardedAddress" value="${extraService.forwardedAddress!}">
<button type="submit"><@spring.message "form.save"/></button> <button type="submit" name="delete" value="true"><@spring.message "service.delete"/></button></p>
</form>
