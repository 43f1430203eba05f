10,,,,0,Jobs_Sub,Jobs_Sub,n = 6
20,,,,0,Jobs_Sub,Jobs_Sub,return(n*7)
100,,,,0,Jobs_Main,Jobs_Main,acc = 0
110,,,,0,Jobs_Main,Jobs_Main,i = 1
120,,,,0,Jobs_Main,Jobs_Main,while i <= 4
130,,,,0,Jobs_Main,Jobs_Main,acc = acc + i
140,,,,0,Jobs_Main,Jobs_Main,i++
150,,,,0,Jobs_Main,Jobs_Main,endwhile
160,,,,0,Jobs_Main,Jobs_Main,if acc = 10
170,,,,0,Jobs_Main,Jobs_Main,word = touppercase("ten")
180,,,,0,Jobs_Main,Jobs_Main,else
190,,,,0,Jobs_Main,Jobs_Main,word = "other"
200,,,,0,Jobs_Main,Jobs_Main,endif
210,,,,0,Jobs_Main,Jobs_Main,"d = parsedate("01-05-2020","MM-dd-yyyy")"
220,,,,0,Jobs_Main,Jobs_Main,root = sqrt(acc + 6) + round(year(d) / 1000)
230,,,,0,Jobs_Main,Jobs_Main,"opendriver("Jobs_Prices","prices","read")"
240,,,,0,Jobs_Main,Jobs_Main,"sum = driverGetFieldAbsolute("prices","Total",0) + driverGetFieldAbsolute("prices","Quantity",1)"
250,,,,0,Jobs_Main,Jobs_Main,"closedriver("prices")"
260,,,,0,Jobs_Main,Jobs_Main,"sub = execScript("Jobs_Sub",true)"
270,,,,0,Jobs_Main,Jobs_Main,"SetTokenValue("Jobs_Result",word + " " + acc + " " + root + " " + sum + " " + sub)"
