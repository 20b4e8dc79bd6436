<#import "layout.ftl" as layout/><#import "/spring.ftl" as spring/>
<@layout.page>
<@layout.menu/>
<h1><@spring.message "menu.help"/></h1>
<p><@spring.message "help.text"/></p>
<p><@spring.message "help.version"/> ${buildVersion}</p>
</@layout.page>
