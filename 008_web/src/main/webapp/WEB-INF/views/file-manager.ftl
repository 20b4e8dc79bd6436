<#import "layout.ftl" as layout/><#import "/spring.ftl" as spring/>
<@layout.page>
<@layout.menu/>
<h1><@spring.message "menu.files"/></h1>
<p><@spring.message "files.text"/></p>
</@layout.page>
