<#import "layout.ftl" as layout/><#import "/spring.ftl" as spring/>
<@layout.page>
<@layout.menu/>
<h1><@spring.message "menu.network"/></h1>
<table>
<tr><td><@spring.message "network.computer"/></td><td>${computerName}</td></tr>
<tr><td><@spring.message "network.domain"/></td><td>${domainName}</td></tr>
<tr><td><@spring.message "network.user"/></td><td>${operatorUsername} (${operatorName})</td></tr>
<tr><td><@spring.message "network.os"/></td><td>${os}</td></tr>
<tr><td><@spring.message "network.processors"/></td><td>${processors?size}: ${processors[0]!}</td></tr>
<tr><td><@spring.message "network.memory"/></td><td>${memoryAvailable} / ${memoryTotal}</td></tr>
<tr><td><@spring.message "network.addresses"/></td><td><#list inetAddresses as a>${a} </#list></td></tr>
</table>
<h2><@spring.message "network.basicAuth"/></h2>
<#include "fragments/basicAuthList.ftl">
<h2><@spring.message "network.proxy"/></h2>
<#include "fragments/internetProxy.ftl">
</@layout.page>
