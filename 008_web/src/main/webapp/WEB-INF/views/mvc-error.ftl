<#import "/spring.ftl" as spring/>
<div class="${errorClass!"error"}"><#if error?? && error.code??><@spring.messageArgsText error.code, error.arguments![], error.message!""/><#elseif error??>${error.message!""}</#if></div>
